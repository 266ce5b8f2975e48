/*
 * Runs the whole game on one full-screen canvas. A thread calls gameAction and then repaints every
 * 50 ms, and the byte status decides both which keys gameAction reads and what drawState draws, so
 * drawState also advances timers and changes status. Screens share the static counter and other
 * static fields, so each transition resets the values the next screen expects. A level is an 18 ×
 * 18 grid in two layers: mapBg for the ground and mapObjects for items, doors, boxes and bees,
 * which the movement and hazard checks read and rewrite. Progress is saved to and restored from a
 * record store as 13 fixed records, and finished runs go to a ranking through DataManager.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the thread created in startGame drives the frame loop, while the platform
 * calls paint and the key callbacks on this same object.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Created and started once, by startGame from the constructor.
	 */
	public static Thread thread = null;

	/**
	 * Written by the platform callbacks hideNotify and showNotify and by drawState, and read by
	 * the loop thread in run, so it is volatile to keep the two threads in step.
	 */
	public static volatile boolean GameRunFlag = true;

	/**
	 * Set only by state 100; once the inner loop in run ends, this makes run call quit and leave
	 * the outer loop.
	 */
	public static boolean sysExitFlag = false;

	/**
	 * One-shot key: set on every press and cleared at the end of every gameAction, so each press
	 * is handled in at most one frame.
	 */
	public static int last_key = 0;

	/**
	 * Held key: keeps its code until release, so in state 14 holding a direction repeats steps
	 * without new presses.
	 */
	public static int key = 0;

	public static int width;

	public static int height;

	/**
	 * Pixel offsets added to every map, bee and player position; both stay 0 here, so the map
	 * starts at the screen corner.
	 */
	public static int FillX = 0;

	public static int FillY = 0;

	public static Font font;

	public static Font fontMedium;

	public static Font fontBig;

	public static byte charWidth;

	public static byte charHeight;

	public static DataManager dataManager;

	// shared frame counter used by most screens
	public static int counter = 0;

	/**
	 * Six screen points set by initCoordinate; drawLoadingBar fills three of them, two apart, in
	 * red, green and blue.
	 */
	public static int[][] spinnerDots = null;

	public static byte spinnerIndex = 0;

	public RecordStore rs = null;

	/**
	 * Current state code. drawState draws and advances every value it handles, and gameAction
	 * reads keys only for 3, 4, 9, 10, 11, 14, 15, 28, 30 and 32; any other value ignores keys
	 * until drawState moves on.
	 */
	public static byte status;

	public Image logo_1 = null;

	public Image logo_2 = null;

	public Image introduce = null;

	public Image endImage = null;

	public Image heartImage = null;

	public FrameAnimation[] hearts = null;

	/**
	 * Start points of the eight yellow rays on the intro picture, in absolute pixels, so they do
	 * not follow the screen width.
	 */
	public short[][] rayStart = null;

	/**
	 * Two sets of end points for the same eight rays; drawScrollText switches between set 0 and
	 * set 1 on every frame.
	 */
	public short[][][] rayEnd = null;

	public boolean rayToggle = false;

	/**
	 * Shared by two screens: during the intro it is true while the story is still being typed, and
	 * drawMapBg flips it every frame to alternate the water sparkles.
	 */
	public boolean movesign = true;

	public Image title = null;

	public Image transparent = null;

	/**
	 * Horizontal pixel offset of the menu strip, kept between -width and width while a slide runs.
	 */
	public static int scrollMenuPlus = 0;

	public static byte itemIndex = 0;

	/**
	 * Pixels added to scrollMenuPlus per frame: +16, -16, or 0 when still.
	 */
	public static byte scrollStep = 0;

	/**
	 * 0 for sound on and 1 for off; it indexes boardStr.
	 */
	public static byte soundIndex = 0;

	public static boolean menuMoving = true;

	/**
	 * False while the menu slides or a step animates; gameAction then ignores keys, but still
	 * clears last_key, so presses made meanwhile are dropped.
	 */
	public static boolean keysEnabled = true;

	/**
	 * The menu sizes are passed minus one as the last valid itemIndex.
	 */
	public static byte titleMenuCount = 6;

	public static byte gameMenuCount = 8;

	/**
	 * Sum of levelScore across the run; saveScore stores it in the ranking and resets it.
	 */
	public int totalScore = 0;

	public int levelScore = 0;

	public final byte bCH = 50;

	public final byte lastOnes = 50;

	/**
	 * Added once per death in addScore and drawStatsPanel, so each death costs 20 points.
	 */
	public final short deathPenalty = -20;

	public final byte maxLives = 3;

	/**
	 * Deaths in the current level; iniItems sets it back to 0, so lives are counted per level.
	 */
	public byte deathCount = 0;

	public static short showRankNum = 5;

	public static String[] rankShow = new String[5];

	/**
	 * When false, playMusicById does nothing; set only from the sound board and on exit.
	 */
	public boolean bPlayingSound = true;

	/**
	 * Tune that showNotify restarts; 0 matches no case in playMusicById, so nothing plays.
	 */
	public byte currentMusic = 0;

	public final byte musTitle = 1;

	public final byte musVictory = 2;

	public final byte musFailed = 3;

	public final byte musPlay = 4;

	public static int helpLineCount;

	public Vector helpLines = new Vector();

	/**
	 * Number of keys held per colour; pickItem adds one and openDoor uses one per door.
	 */
	public static byte keyA = 0;

	public static byte keyB = 0;

	public static byte keyC = 0;

	public static byte keyD = 0;

	/**
	 * Coins collected in this level; openCoinDoor opens only when it equals coinTotal, and
	 * checkItemLoss leaves it untouched.
	 */
	public static byte keyCoin = 0;

	/**
	 * Each potion lets the player stand on one kind of tile: water, fire, ice or conveyor, in the
	 * checks named after them.
	 */
	public static boolean waterPotion = false;

	public static boolean firePotion = false;

	public static boolean icePotion = false;

	public static boolean beltPotion = false;

	/**
	 * Images shared by all levels load once per run; after that only the player sprite is loaded
	 * again for each level.
	 */
	public boolean needsImageLoad = true;

	public Image mapStone = null;

	public Image mapGround = null;

	public Image mapItem = null;

	public Image tab = null;

	public Image faceImage = null;

	/**
	 * Frame drawn from faceImage in the status bar; the four constants below are frame numbers,
	 * and faceLives is the lives icon.
	 */
	public static byte faceIndex = 0;

	public static byte faceNormal = 0;

	public static byte faceHappy = 1;

	public static byte faceSad = 2;

	public static byte faceLives = 3;

	public Image madamImage = null;

	public FrameAnimation madam = null;

	public Image waterImage = null;

	public FrameAnimation waterAnim = null;

	public Image fireImage = null;

	public FrameAnimation fireAnim = null;

	public Image beeImage = null;

	public Image winPic = null;

	public Image failImage = null;

	/**
	 * Exactly one entry is true, marking the current phase of drawFailAnim; the last phase sets it
	 * back to phase 0.
	 */
	public boolean[] failPhase = { true, false, false };

	public byte beeGroupCount = 0;

	/**
	 * One 5-byte row per bee type, in the order of beesA to beesD: byte 0 is the length of the
	 * path and byte 4 is how many bees are shown on it at once.
	 */
	public byte[][] beeGroups = null;

	/**
	 * Cells of a bee path by type, one 5-byte record each, for mapObjects codes 43, 46, 47 and 48
	 * in that order.
	 */
	public byte[][] beesA = null;

	public byte[][] beesB = null;

	public byte[][] beesC = null;

	public byte[][] beesD = null;

	/**
	 * Offsets inside a 5-byte bee record.
	 */
	public static byte beeIdIndex = 0;

	public static byte beeTypeIndex = 1;

	public static byte beeRowIndex = 2;

	public static byte beeColIndex = 3;

	public static byte beeFrameIndex = 4;

	/**
	 * Frames a bee stays on a path cell before it moves on.
	 */
	public byte beeFrameDelay = 3;

	/**
	 * Frame counters for the four bee groups, wrapped in drawBeeGroup and kept in saves.
	 */
	public int beeTimerA = 0;

	public int beeTimerB = 0;

	public int beeTimerC = 0;

	public int beeTimerD = 0;

	public static byte keyNum5 = 53;

	public static byte keyNum6 = 54;

	public static byte keyNum7 = 55;

	public static byte keyNum8 = 56;

	public static byte keyNum9 = 57;

	public static byte keyColon = 58;

	public static byte keySemicolon = 59;

	public static byte keyLess = 60;

	/**
	 * Temporary lists filled while the level script runs; readMapData copies them into arrays and
	 * releaseVectors drops them.
	 */
	public Vector switchData = null;

	public Vector switchStates = null;

	public Vector toggleData = null;

	public Vector toggleStates = null;

	public Vector beeList = null;

	public Vector beeGroupList = null;

	/**
	 * Set while DataManager loads the map; when all three are false the level script is not run at
	 * all.
	 */
	public boolean hasBees = false;

	public boolean hasSwitches = false;

	public byte switchCount = 0;

	public byte toggleCount = 0;

	/**
	 * Switch records of 11 bytes, each with a one-element on/off array in switchOn, so the state
	 * can be flipped in place.
	 */
	public byte[][] switches = null;

	public boolean[][] switchOn = null;

	public byte[][] toggles = null;

	public boolean[][] toggleOn = null;

	public boolean hasPortals = false;

	public byte portalCount = 0;

	public Vector portalList = null;

	/**
	 * Portal records of 14 bytes, laid out as checkPortal reads them.
	 */
	public byte[][] portals = null;

	public byte tileWidth = 22;

	public byte tileHeight = 22;

	public byte spriteWidth = 22;

	public byte spriteHeight = 26;

	/**
	 * Half a tile: stepAnim moves two steps of 11 px to cross one 22 px tile.
	 */
	public byte stepSize = 11;

	/**
	 * Frames per row in every sprite sheet that drawTile, drawHalfImage and drawFrame cut from.
	 */
	public byte itemNumInaRow = 12;

	/**
	 * Shared by the step animation and by the pause after the intro text.
	 */
	public byte stepTimer = 0;

	public final byte levelCount = 20;

	public final byte firstLevel = 1;

	public byte GameLevel = 1;

	public byte coinTotal = 0;

	/**
	 * Both dimensions of the map. saveGame's fixed 324 bytes equal 18 × 18, and the drawing loops
	 * test the bound 17 directly.
	 */
	public byte mapWidth = 18;

	/**
	 * True when the menus were opened from inside a level; Back and select then return to the
	 * in-game menu (state 15) instead of the title menu (state 4).
	 */
	public boolean showpop = false;

	/**
	 * Pixel offset of the map; the player's screen position is tile position minus this offset, so
	 * moving the player changes these values instead of the sprite's position.
	 */
	public int scrollX = 0;

	public int scrollY = 0;

	/**
	 * Player tile, kept ahead of the scroll: keyPress changes it before stepAnim scrolls there.
	 */
	public byte row = 0;

	public byte col = 0;

	/**
	 * Position before the last move, restored by traps, stings and deaths in water or fire.
	 */
	public int preScrollX = 0;

	public int preScrollY = 0;

	public byte preRow = 0;

	public byte preCol = 0;

	/**
	 * 1 up, 2 down, 3 left, 4 right; used by sliding, conveyors and portals.
	 */
	public static byte moveDirection;

	/**
	 * Background layer; values include 3 water, 4 fire, 5 to 9 conveyors, 10 to 14 ice, 29 and 30
	 * buttons, 37 portals, 44 wall and 45 ground.
	 */
	public byte[][] mapBg = null;

	/**
	 * Object layer; values include 2 box, 15 to 22 keys and potions, 23 and 25 to 28 blockers, 31
	 * to 34 doors, 36 item loss, 38 trap, 39 coin door, 40 coin, 41 goal, 42 start and 43 bee.
	 */
	public byte[][] mapObjects = null;

	public String captionContinuation = "按“5”键继续";

	/**
	 * Title menu; each index matches a case of handleMenuSelect under state 4.
	 */
	public String[] titlestrShort = { "新游戏", "读取进度", "游戏帮助", "游戏音效", "游戏排行",
			"退出" };

	/**
	 * In-game menu; its indexes match the cases under state 15.
	 */
	public String[] titlestr = { "新游戏", "继续游戏", "保存游戏", "读取进度", "游戏帮助", "游戏音效",
			"游戏排行", "退出" };

	public String okLabel = "确定";

	public String backLabel = "返回";

	public String exitLabel = "退出";

	public String pauseLabel = "暂停";

	public String rankLabel = "名次";

	public String scoreLabel = "得分";

	public String[] boardStr = { "音效：开", "音效：关" };

	public String selectTip = "左右键选择";

	public String introductionTxt = "本游戏讲述的是钱夫人勇闯各处机关，夺取财宝的故事。游戏中钱夫人必须得到所有的财宝才能过关，途中会碰到各种机关，只有利用聪明才智及相应的道具才能通过。\n\n按键说明：方向：上下左右或2、4、6、8。菜单/确定：左功能键。\n道具功能说明：不同颜色的钥匙用来开启相应颜色的门；得到不同颜色的药水可以在各种地面正常行走；感叹号会是玩家丢失所有道具，传送门可以把人传送至另一个地方。各种机关都有相应按钮。\n发行商：示例发行\n开发商：示例游戏工作室\n联系方式：\n000-00000000\nservice@studio.example";

	public String loadingText = "读取中...";

	public String pageTip = "上翻/下翻";

	public String saveSuccess = "存储成功！";

	public String noRecordText = "没有数据记录！";

	public String recordName = "wandt";

	public String coinScoreLabel = "金币得分：";

	public String deathScoreLabel = "死亡扣分：";

	public String bonusLabel = "奖励得分：";

	public String levelScoreLabel = "本关得分：";

	public String totalScoreLabel = "总得分：";

	public String storyText = "最近钱夫人遇见一位自称什么都知道的奇怪人士，从他口中得知有个地方全部都是金银财宝，但是处处充满危机与陷阱。爱钱如命的钱夫人决定再危险也要试试，为了那些财宝，值得！";

	/**
	 * Story as characters, so drawScrollText can reveal one character per frame.
	 */
	public char[] storyChars = null;

	public String captionSkip = "跳过";

	/**
	 * init must come first because it creates dataManager, which loadLogos uses. The thread starts
	 * last, so its first frame already sees status 1 and the logo.
	 */
	public GameCanvas() {
		init();
		loadLogos();
		startGame();
	}

	public void init() {
		// The screen size must be known before initCoordinate and the help text wrapping use it.
		width = getWidth();
		height = getHeight();
		initCoordinate();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		// charWidth is the width of one CJK character; drawScrollText lays the story out on a grid
		// of that size.
		charWidth = (byte) font.stringWidth("我");
		charHeight = (byte) font.getHeight();
		fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		fontBig = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		dataManager = new DataManager(this);
		dataManager.initData();
		dataManager.initSound();
		// Help text is split by DataManager.wrapText for a width of width - 4; drawHelp draws one
		// line per ninth of the screen.
		helpLines = dataManager.wrapText(introductionTxt, font, width - 4, ",.\n");
		helpLineCount = helpLines.size();
		storyChars = storyText.toCharArray();
		// Status 1 is the first splash.
		status = 1;
	}

	// positions of the spinning dots on the loading screen
	public void initCoordinate() {
		// Six dots on an arc around the top centre of the screen. For example, with width 176, dot
		// 0 sits at x 64 and dot 5 at x 88.
		spinnerDots = new int[6][2];
		spinnerDots[0][0] = (width >> 1) - 24;
		spinnerDots[0][1] = height * 3 / 9;
		spinnerDots[1][0] = (width >> 1) - 20;
		spinnerDots[1][1] = height * 4 / 27;
		spinnerDots[2][0] = (width >> 1) - 5;
		spinnerDots[2][1] = height / 9;
		spinnerDots[3][0] = (width >> 1) + 8;
		spinnerDots[3][1] = height * 4 / 27;
		spinnerDots[4][0] = (width >> 1) + 12;
		spinnerDots[4][1] = height * 3 / 9;
		spinnerDots[5][0] = width >> 1;
		spinnerDots[5][1] = height * 10 / 27;
	}

	public void loadLogos() {
		logo_1 = dataManager.loadImage("logo1.png");
		logo_2 = dataManager.loadImage("logo2.png");
		// The title picture is loaded with the logos but outlives them, because both menus draw it
		// as a background.
		title = dataManager.loadImage("title.png");
	}

	public void loadIntro() {
		introduce = dataManager.loadImage("introduce.png");
		movesign = true;
		// Eight rays, each with one start point and two possible end points.
		rayStart = new short[8][2];
		rayStart[0][0] = 69;
		rayStart[0][1] = 11;
		rayStart[1][0] = 67;
		rayStart[1][1] = 19;
		rayStart[2][0] = 71;
		rayStart[2][1] = 32;
		rayStart[3][0] = 77;
		rayStart[3][1] = 43;
		rayStart[4][0] = 96;
		rayStart[4][1] = 4;
		rayStart[5][0] = 105;
		rayStart[5][1] = 14;
		rayStart[6][0] = 114;
		rayStart[6][1] = 22;
		rayStart[7][0] = 127;
		rayStart[7][1] = 30;
		rayEnd = new short[2][8][2];
		rayEnd[0][0][0] = 57;
		rayEnd[0][0][1] = 5;
		rayEnd[0][1][0] = 53;
		rayEnd[0][1][1] = 18;
		rayEnd[0][2][0] = 56;
		rayEnd[0][2][1] = 35;
		rayEnd[0][3][0] = 70;
		rayEnd[0][3][1] = 47;
		rayEnd[0][4][0] = 98;
		rayEnd[0][4][1] = 2;
		rayEnd[0][5][0] = 112;
		rayEnd[0][5][1] = 7;
		rayEnd[0][6][0] = 123;
		rayEnd[0][6][1] = 18;
		rayEnd[0][7][0] = 132;
		rayEnd[0][7][1] = 31;
		rayEnd[1][0][0] = 46;
		rayEnd[1][0][1] = 0;
		rayEnd[1][1][0] = 39;
		rayEnd[1][1][1] = 18;
		rayEnd[1][2][0] = 39;
		rayEnd[1][2][1] = 39;
		rayEnd[1][3][0] = 59;
		rayEnd[1][3][1] = 53;
		rayEnd[1][4][0] = 99;
		rayEnd[1][4][1] = 0;
		rayEnd[1][5][0] = 119;
		rayEnd[1][5][1] = 0;
		rayEnd[1][6][0] = 131;
		rayEnd[1][6][1] = 14;
		rayEnd[1][7][0] = 137;
		rayEnd[1][7][1] = 32;
	}

	public void unloadLogos() {
		// Only the logos are dropped here; the title picture is still needed.
		logo_1 = null;
		logo_2 = null;
		System.gc();
	}

	public void unloadIntro() {
		// Called when the intro ends or is skipped, before the level loads.
		introduce = null;
		rayStart = null;
		rayEnd = null;
	}

	public void loadTransparent() {
		transparent = dataManager.loadImage("transparent.png");
	}

	public void startGame() {
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		boolean running = true;
		// The outer loop keeps the thread alive while the game is paused; only sysExitFlag ends
		// it.
		while (running) {
			while (GameRunFlag) {
				long time = System.currentTimeMillis();
				gameAction();
				repaint();
				serviceRepaints();
				// Frame budget of 50 ms. For example, if update and paint take 30 ms, the thread
				// sleeps 20 ms; past 50 ms the next frame starts at once.
				int elapsed = (int) (System.currentTimeMillis() - time);
				try {
					if (elapsed < 50) {
						Thread.sleep(50 - elapsed);
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			// Reached only after state 100 has cleared GameRunFlag and set this flag.
			if (sysExitFlag) {
				running = false;
				GameMIDlet.instance.quit();
			}
		}
	}

	public void hideNotify() {
		stopMusic();
		// Stops the inner frame loop. The outer loop in run keeps spinning until showNotify sets
		// the flag again or sysExitFlag is set; the flag is volatile, so the spin sees it set.
		GameRunFlag = false;
	}

	public void showNotify() {
		// currentMusic is 0 after one-shot tunes, so nothing replays then.
		playMusicById(currentMusic);
		GameRunFlag = true;
	}

	public void paint(Graphics g) {
		drawState(g);
	}

	public void clearScreen(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
	}

	public void drawState(Graphics g) {
		g.setFont(font);
		// Many cases change status or counter while drawing, so one paint both advances the game
		// and shows the result.
		switch (status) {

		case 1:
			drawSplash(g, logo_1, (byte) 1, (byte) 2);
			break;

		case 2:
			drawSplash(g, logo_2, (byte) 2, (byte) 3);
			break;

		case 3:
			drawSplash(g, title, (byte) 3, (byte) 4);
			break;

		case 4:
			drawMenuScroll(g, titlestrShort, titleMenuCount - 1);
			drawSoftkeys(g, okLabel, "", 0xFFFFFF);
			break;

		// Loading runs inside this paint, so the bar is drawn with a fixed 20 px stub first. On
		// success state 13 animates the bar before play; on failure state 29 shows the no-record
		// message.
		case 6:
			counter = 20;
			drawLoadingBar(g, counter);
			if (loadGame()) {
				initSprites();
				currentMusic = 0;
				stopMusic();
				playMusicById(musPlay);
				status = 13;
				break;
			}
			counter = 0;
			status = 29;
			break;

		case 7:
			// Make sure the 13 records exist before saveGame writes records 1 to 13.
			openRecord();
			saveGame();
			drawMessageBox(g, saveSuccess);
			// No break follows, so the same frame falls into case 57 and starts the counter.
			status = 57;
		case 57:
			// 21 frames of "saved" message, then back to the in-game menu.
			counter++;
			if (counter > 20) {
				counter = 0;
				status = 15;
			}
			drawMessageBox(g, saveSuccess);
			break;

		case 9:
			drawRanking(g);
			drawSoftkeys(g, "", backLabel, 0xFF0000);
			break;

		case 10:
			drawSoundBoard(g, soundIndex);
			drawSoftkeys(g, okLabel, backLabel, 0xFF0000);
			break;

		case 11:
			drawHelp(g, counter);
			drawSoftkeys(g, "", backLabel, 0xFF0000);
			break;

		case 12:
			// As in state 6, the level is built inside this paint.
			counter = 20;
			drawLoadingBar(g, counter);
			initLevel();
			status = 13;
			break;

		case 13:
			// 2 px per frame until the bar is full. For example, with width 176 the bar fills
			// after 84 frames, then play starts in state 14.
			counter += 2;
			if (counter > width - 10) {
				counter = 0;
				status = 14;
				playMusicById(musPlay);
			}
			drawLoadingBar(g, counter);
			break;

		case 14:
			// The face falls back to normal every idle frame, so happy or sad faces last only
			// while another state runs.
			faceIndex = faceNormal;
			drawGame(g);
			break;

		case 15:
			drawMenuScroll(g, titlestr, gameMenuCount - 1);
			drawSoftkeys(g, okLabel, "", 0xFFFFFF);
			break;

		// States 17 to 20 animate a step up, down, left and right; stepAnim returns to 14 after
		// the step.
		case 17:
			moveByKey((byte) 1);
			drawGame(g);
			break;

		case 18:
			moveByKey((byte) 2);
			drawGame(g);
			break;

		case 19:
			moveByKey((byte) 3);
			drawGame(g);
			break;

		case 20:
			moveByKey((byte) 4);
			drawGame(g);
			break;

		case 21:
			drawWaterState(g);
			break;

		case 22:
			drawFireState(g);
			break;

		case 23:
			drawMoveState(g);
			break;

		case 24:
			drawSlideState(g);
			break;

		case 25:
			// Sad face and sting timer; updateStung returns to 14 after 21 frames.
			faceIndex = faceSad;
			updateStung();
			drawGame(g);
			break;

		case 26:
			drawGame(g);
			drawWinAnim(g);
			break;

		case 27:
			drawGame(g);
			drawFailAnim(g);
			break;

		case 28:
			drawGame(g);
			drawFailScreen(g);
			break;

		case 29:
			// Shows the no-record message for 21 frames, then goes back to the title menu.
			counter++;
			if (counter > 20) {
				counter = 0;
				status = 4;
			}
			drawMessageBox(g, noRecordText);
			break;

		case 30:
			drawGame(g);
			drawStatsPanel(g);
			break;

		case 31:
			// End screen for 51 frames after the last level, then the score is saved and the
			// ranking is shown.
			counter++;
			if (counter > 50) {
				unloadEndImages();
				playMusicById(musTitle);
				saveScore();
				status = 9;
				break;
			}
			drawEndScreen(g);
			break;

		case 32:
			// First phase: reveal one character per frame until the whole story is shown.
			if (movesign) {
				counter++;
				if (counter > storyChars.length) {
					counter = storyChars.length;
					movesign = false;
				}
			} else {
				// Second phase: wait 21 more frames, then start level loading; the same resets run
				// when the skip key is pressed in gameAction.
				stepTimer++;
				if (stepTimer > 20) {
					movesign = true;
					stepTimer = 0;
					counter = 0;
					unloadIntro();
					status = 12;
					break;
				}
			}
			drawScrollText(g, counter, width - 10);
			drawSoftkeys(g, "", captionSkip, 0xFFFF00);
			break;

		// Exit takes two frames: this one stops the sound, and the next ends the loop.
		case 99:
			bPlayingSound = false;
			dataManager.stopMusic();
			status = 100;
			break;

		case 100:
			GameRunFlag = false;
			sysExitFlag = true;
			break;

		default:
			break;
		}
	}

	public void keyReleased(int k) {
		key = 0;
	}

	public void keyPressed(int k) {
		// Both are kept: key until release, last_key until the next gameAction.
		key = k;
		last_key = k;
	}

	public void gameAction() {
		// Only states listed below read keys; in every other state keys have no effect, and
		// last_key is still cleared below.
		if (keysEnabled) {
			switch (status) {

			case 3:
				// The title splash waits for the 5 key instead of a timer.
				if (last_key == KEY_NUM5) {
					unloadLogos();
					loadTransparent();
					// keysEnabled is set again because the menu reads keys in the next frame.
					keysEnabled = true;
					itemIndex = 0;
					playMusicById(musTitle);
					status = 4;
				}
				break;

			case 4:
				checkKeyInput(last_key, titleMenuCount - 1);
				break;

			case 9:
				// -7 is the Back soft key here; the return index points at the ranking entry of
				// whichever menu was open: 6 in the in-game menu, 4 in the title menu.
				if (last_key == -7) {
					if (showpop) {
						itemIndex = 6;
						status = 15;
					} else {
						itemIndex = 4;
						status = 4;
					}
					counter = 0;
				}
				break;

			case 10:
				selectBoard(last_key);
				break;

			case 11:
				showhelp(last_key);
				break;

			case 14:
				// A held key has priority, so holding a direction walks on; otherwise the single
				// press is used.
				if (key != 0) {
					keyPress(key);
				} else {
					keyPress(last_key);
				}
				break;

			case 15:
				checkKeyInput(last_key, gameMenuCount - 1);
				break;

			case 28:
				if (last_key == KEY_NUM5) {
					// Clear the level before saving the score and showing the ranking.
					iniItems();
					playMusicById(musTitle);
					saveScore();
					status = 9;
				}
				break;

			case 30:
				if (last_key == KEY_NUM5) {
					// iniItems also resets deathCount and the keys before the next level.
					iniItems();
					GameLevel++;
					// After level 20 the run wraps to level 1 and the end screen starts.
					if (GameLevel > levelCount) {
						GameLevel = firstLevel;
						initEndScreen();
						status = 31;
						break;
					}
					currentMusic = 0;
					stopMusic();
					status = 12;
				}
				break;

			case 32:
				if (last_key == -7) {
					movesign = true;
					stepTimer = 0;
					counter = 0;
					unloadIntro();
					status = 12;
				}
				break;

			default:
				break;
			}
		}
		// Cleared every frame, so a press during a disabled period or in a state without key
		// handling is lost.
		last_key = 0;
	}

	/**
	 * oldStatus 3 is the title splash, which shows the continue prompt and waits for a key in
	 * gameAction. Other splashes change to newStatus after 35 frames, about 1.75 s at 50 ms a
	 * frame.
	 */
	public void drawSplash(Graphics g, Image i, byte oldStatus, byte newStatus) {
		if (oldStatus == 3) {
			g.drawImage(i, width >> 1, height >> 1, Graphics.HCENTER
					| Graphics.VCENTER);
			g.setClip(0, 0, width, height);
			g.setColor(0xFF0000);
			g.drawString(captionContinuation, width >> 1, height * 8 / 10,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			counter++;
			g.drawImage(i, width >> 1, height >> 1, Graphics.HCENTER
					| Graphics.VCENTER);
			if (counter >= 35) {
				counter = 0;
				status = newStatus;
			}
		}
	}

	public void drawSoftkeys(Graphics g, String left, String right, int color) {
		// Clip to the bottom ninth of the screen so the labels do not touch the content above.
		g.setClip(0, height * 8 / 9, width, height / 9 + 5);
		g.setColor(color);
		g.drawString(left, 3, height - 3, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(right, width - 3, height - 3, Graphics.RIGHT
				| Graphics.BOTTOM);
	}

	// slides the menu strip; once a full screen width is passed the selection changes
	public void updateMenuScroll(int lastIndex) {
		if (menuMoving) {
			scrollMenuPlus += scrollStep;
			// scrollStep is ±16 px per frame. Only after a full screen width does itemIndex move,
			// and keysEnabled is restored so keys are read again. A positive step moves the strip
			// right and reveals the previous item.
			if (scrollMenuPlus >= width) {
				// Example with width 176: 11 frames of +16 reach 176, the strip resets to 0 and
				// itemIndex goes back by one.
				scrollMenuPlus = 0;
				scrollStep = 0;
				menuMoving = false;
				keysEnabled = true;
				itemIndex--;
				// itemIndex is a byte, so 0 - 1 gives -1 and wraps to lastIndex; going past
				// lastIndex wraps to 0.
				if (itemIndex > lastIndex) {
					itemIndex = 0;
				} else if (itemIndex < 0) {
					itemIndex = (byte) lastIndex;
				}
			} else if (scrollMenuPlus <= -width) {
				scrollMenuPlus = 0;
				scrollStep = 0;
				menuMoving = false;
				keysEnabled = true;
				itemIndex++;
				if (itemIndex > lastIndex) {
					itemIndex = 0;
				} else if (itemIndex < 0) {
					itemIndex = (byte) lastIndex;
				}
			}
		}
	}

	public void drawMenuScroll(Graphics g, String[] sta, int lastIndex) {
		updateMenuScroll(lastIndex);
		int length = sta.length;
		g.drawImage(title, width >> 1, height >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		g.setClip(0, 0, width, height);
		// Eight strips tileWidth apart cover 176 px behind the menu text.
		for (short s = 0; s < 8; s++) {
			g.drawImage(transparent, tileWidth * s, height * 7 / 9,
					Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, width, height);
		// Adding length keeps the remainder non-negative: with itemIndex 0 and 6 items, previous
		// is 5.
		int previous = (itemIndex - 1 + length) % length;
		int next = (itemIndex + 1) % length;
		g.setColor(0xFF0000);
		// Three labels one screen width apart move with scrollMenuPlus, so during a slide the next
		// or previous label slides into the centre.
		g.drawString(sta[previous], (width >> 1) - width + scrollMenuPlus,
				height * 7 / 9 + 2, Graphics.HCENTER | Graphics.TOP);
		g.drawString(sta[itemIndex], (width >> 1) + scrollMenuPlus,
				height * 7 / 9 + 2, Graphics.HCENTER | Graphics.TOP);
		g.drawString(sta[next], (width >> 1) + width + scrollMenuPlus,
				height * 7 / 9 + 2, Graphics.HCENTER | Graphics.TOP);
	}

	public void handleMenuSelect() {
		switch (status) {
		case 4:
			switch (itemIndex) {
			case 0:
				// currentMusic is cleared so an interruption during the intro does not restart the
				// title tune.
				currentMusic = 0;
				stopMusic();
				loadIntro();
				status = 32;
				break;
			case 1:
				status = 6;
				break;
			case 2:
				status = 11;
				break;
			case 3:
				status = 10;
				break;
			case 4:
				// The ranking store is opened before loadRanking reads from it.
				dataManager.openRanking();
				loadRanking();
				status = 9;
				break;
			case 5:
				status = 99;
				break;
			default:
				break;
			}
			break;

		case 15:
			switch (itemIndex) {
			case 0:
				// New game from inside a level: the level goes back to 1 and all level state is
				// cleared before loading.
				showpop = false;
				currentMusic = 0;
				GameLevel = firstLevel;
				stopMusic();
				iniItems();
				status = 12;
				break;
			case 1:
				showpop = false;
				// The held key is cleared so the player does not walk on when the game resumes.
				key = 0;
				currentMusic = 0;
				stopMusic();
				playMusicById(musPlay);
				status = 14;
				break;
			case 2:
				status = 7;
				break;
			case 3:
				showpop = false;
				status = 6;
				break;
			case 4:
				status = 11;
				break;
			case 5:
				status = 10;
				break;
			case 6:
				dataManager.openRanking();
				loadRanking();
				status = 9;
				break;
			case 7:
				status = 99;
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	public void checkKeyInput(int keyCode, int lastIndex) {
		switch (keyCode) {
		// -6 and -5 are the soft and select keys here; both select like the 5 key.
		case -6:
		case -5:
		case KEY_NUM5:
			handleMenuSelect();
			break;
		case -4:
		case KEY_NUM6:
			// Right and down scroll one way, left and up the other. The negative codes and the
			// KEY_NUM codes cover both the arrow keys and the 2/4/6/8 digits.
			scrollStep = -16;
			keysEnabled = false;
			menuMoving = true;
			break;
		case -3:
		case KEY_NUM4:
			scrollStep = 16;
			keysEnabled = false;
			menuMoving = true;
			break;
		case -2:
		case KEY_NUM8:
			scrollStep = -16;
			keysEnabled = false;
			menuMoving = true;
			break;
		case -1:
		case KEY_NUM2:
			scrollStep = 16;
			keysEnabled = false;
			menuMoving = true;
			break;
		default:
			break;
		}
	}

	public void showhelp(int keyCode) {
		switch (keyCode) {
		// counter is the help scroll offset in ninths of the screen; leaving resets it so other
		// screens start from 0.
		case -7:
			if (showpop) {
				status = 15;
			} else {
				status = 4;
			}
			counter = 0;
			break;
		case -2:
		case KEY_NUM8:
			// Scroll down, with a lower limit that keeps the last five lines on screen. For
			// example, with 20 lines the offset stops at -15.
			counter--;
			if (counter < -helpLineCount + 5) {
				counter = -helpLineCount + 5;
			}
			break;
		case -1:
		case KEY_NUM2:
			counter++;
			// Scroll up, limited at 0 so the title stays at the top.
			if (counter > 0) {
				counter = 0;
			}
			break;
		default:
			break;
		}
	}

	public void selectBoard(int keyCode) {
		switch (keyCode) {
		case -7:
			if (showpop) {
				status = 15;
			} else {
				status = 4;
			}
			counter = 0;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			// The choice takes effect only on select; left and right just move the highlight.
			if (status == 10 && soundIndex == 0) {
				bPlayingSound = true;
				playMusicById(musTitle);
			} else if (status == 10 && soundIndex == 1) {
				bPlayingSound = false;
				stopMusic();
			}
			if (showpop) {
				status = 15;
				break;
			}
			status = 4;
			break;
		case -4:
		case KEY_NUM6:
			soundIndex++;
			if (soundIndex > 1) {
				soundIndex = 0;
			}
			break;
		case -3:
		case KEY_NUM4:
			soundIndex--;
			if (soundIndex < 0) {
				soundIndex = 1;
			}
			break;
		default:
			break;
		}
	}

	public void loadRanking() {
		for (short s = 0; s < showRankNum; s++) {
			// Fills the five lines shown by drawRanking with element 1 of ranking records 1 to 5.
			rankShow[s] = dataManager.readRecord(s + 1)[1];
		}
	}

	public void drawRanking(Graphics g) {
		g.setColor(0xE6E6FA);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0000FF);
		g.drawLine(0, height * 2 / 9 - 5, width, height * 2 / 9 - 5);
		g.setColor(0);
		g.drawString(rankLabel, 10, height / 9 - 10, Graphics.LEFT | Graphics.TOP);
		g.drawString(scoreLabel, width >> 1, height / 9 - 10, Graphics.LEFT
				| Graphics.TOP);
		for (short s = 0; s < showRankNum; s++) {
			// Rank row s sits at (s + 2) ninths of the height, below the header line.
			g.drawString("" + (s + 1), 15, height * (s + 2) / 9, Graphics.LEFT
					| Graphics.TOP);
			g.drawString(rankShow[s], width / 2 + 5, height * (s + 2) / 9,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public void drawSoundBoard(Graphics g, int option) {
		g.setColor(0xE6E6FA);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.drawString(titlestrShort[3], 5, 5, Graphics.LEFT | Graphics.TOP);
		g.setColor(0x0000FF);
		g.drawLine(0, height / 9 + 5, width, height / 9 + 5);
		g.setColor(0);
		g.drawString(selectTip, width / 2, height * 3 / 9, Graphics.HCENTER
				| Graphics.TOP);
		g.drawString("[" + boardStr[option] + "]", width / 2, height * 5 / 9,
				Graphics.HCENTER | Graphics.TOP);
	}

	public void drawHelp(Graphics g, int offset) {
		g.setColor(0xE6E6FA);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		// The title and every line move by offset ninths, so a negative offset scrolls the text
		// up.
		g.drawString(titlestrShort[2], width / 2 - 20, height * offset / 9,
				Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < helpLineCount; i++) {
			g.drawString((String) helpLines.elementAt(i), 5, height
					* (i + 1 + offset) / 9, Graphics.TOP | Graphics.LEFT);
		}
		// The bottom ninth is cleared again so scrolled lines do not show under the page hint.
		g.setClip(0, height * 8 / 9, width, height / 9 + 5);
		g.setColor(0xE6E6FA);
		g.fillRect(0, height * 8 / 9, width, height / 9 + 5);
		g.setColor(0xFF0000);
		g.drawString(pageTip, width / 2 + 15, height * 8 / 9, Graphics.RIGHT
				| Graphics.TOP);
	}

	public void drawLoadingBar(Graphics g, int progress) {
		g.setColor(0xE6E6FA);
		g.fillRect(0, 0, width, height);
		// The spinner moves whenever progress is a multiple of 10. States 6 and 12 pass a fixed
		// 20, so it moves every frame there; state 13 adds 2 per frame, so it moves every fifth
		// frame.
		if (progress % 10 == 0) {
			spinnerIndex++;
			if (spinnerIndex > 5) {
				spinnerIndex = 0;
			}
		}
		g.setColor(0xFF0000);
		g.fillArc(spinnerDots[spinnerIndex][0], spinnerDots[spinnerIndex][1], 16,
				16, 0, 360);
		g.setColor(0x00FF00);
		g.fillArc(spinnerDots[(spinnerIndex + 2) % 6][0],
				spinnerDots[(spinnerIndex + 2) % 6][1], 16, 16, 0, 360);
		g.setColor(0x0000FF);
		g.fillArc(spinnerDots[(spinnerIndex + 4) % 6][0],
				spinnerDots[(spinnerIndex + 4) % 6][1], 16, 16, 0, 360);
		g.setColor(0);
		g.drawString(loadingText, width / 2 - 20, height * 7 / 9, Graphics.LEFT
				| Graphics.BOTTOM);
		// The frame is width - 10 px wide, the same value at which state 13 stops filling.
		g.drawRect(5, height * 8 / 9, width - 10, 3);
		g.setColor(0xFF0000);
		g.fillRect(5, height * 8 / 9, progress, 3);
	}

	public void initLevel() {
		// The map must be built first, because loadPlayer places the sprite from row, col and the
		// scroll.
		buildLevel();
		initSprites();
	}

	public void iniItems() {
		// Resets everything one level owns, including the keys through clearItems, so a new or
		// loaded level starts from nothing.
		portalCount = 0;
		deathCount = 0;
		mapBg = null;
		mapObjects = null;
		row = 0;
		col = 0;
		scrollX = 0;
		scrollY = 0;
		dataManager.closeScript();
		coinTotal = 0;
		portals = null;
		beesA = null;
		beesB = null;
		beesC = null;
		beesD = null;
		hasBees = false;
		hasSwitches = false;
		hasPortals = false;
		switchCount = 0;
		toggleCount = 0;
		beeGroupCount = 0;
		beeGroups = null;
		switches = null;
		switchOn = null;
		toggles = null;
		toggleOn = null;
		clearItems();
		System.gc();
	}

	public void buildLevel() {
		readMapData();
		scanMap();
		initScroll();
	}

	public void readMapData() {
		// Both layers are square, mapWidth by mapWidth.
		mapBg = new byte[mapWidth][mapWidth];
		mapObjects = new byte[mapWidth][mapWidth];
		// The lists must exist before loadMapData and the script fill them.
		createVectors();
		dataManager.loadMapData(GameLevel);
		// These flags are read right after loadMapData, so it decides whether the object data is
		// parsed at all. The vectors created above must exist before parsing fills them.
		if (hasBees || hasSwitches || hasPortals) {
			byte countA = 0;
			byte countB = 0;
			byte countC = 0;
			byte countD = 0;
			// The flag is set here and the loop runs script operations one at a time until
			// DataManager clears it.
			dataManager.scriptRunning = true;
			dataManager.selectScript(GameLevel);
			while (dataManager.scriptRunning) {
				dataManager.runScriptOp();
			}
			if (portalCount != 0) {
				portals = new byte[portalCount][14];
				for (short s = 0; s < portalCount; s++) {
					portals[s] = (byte[]) portalList.elementAt(s);
				}
			}
			// Cast to byte, so a level holds at most 127 bees.
			byte total = (byte) beeList.size();
			byte[][] allBees = new byte[total][5];
			for (byte idx = 0; idx < total; idx++) {
				allBees[idx] = (byte[]) beeList.elementAt(idx);
				// Only counts each type; the records stay in list order.
				switch (allBees[idx][beeTypeIndex]) {
				case 43:
					countA++;
					break;
				case 46:
					countB++;
					break;
				case 47:
					countC++;
					break;
				case 48:
					countD++;
					break;
				default:
					break;
				}
			}
			if (beeGroupCount != 0) {
				beeGroups = new byte[beeGroupCount][5];
				for (byte idx = 0; idx < beeGroupCount; idx++) {
					beeGroups[idx] = (byte[]) beeGroupList.elementAt(idx);
				}
			}
			// The slices below take consecutive runs of allBees, so beeList must list all type 43
			// bees first, then 46, 47 and 48; otherwise a slice would hold bees of another type.
			if (countA != 0) {
				beesA = new byte[countA][5];
				for (byte idx = 0; idx < countA; idx++) {
					beesA[idx] = allBees[idx];
				}
			}
			if (countB != 0) {
				beesB = new byte[countB][5];
				for (byte idx = 0; idx < countB; idx++) {
					beesB[idx] = allBees[countA + idx];
				}
			}
			if (countC != 0) {
				beesC = new byte[countC][5];
				for (byte idx = 0; idx < countC; idx++) {
					beesC[idx] = allBees[countA + countB + idx];
				}
			}
			if (countD != 0) {
				beesD = new byte[countD][5];
				for (byte idx = 0; idx < countD; idx++) {
					beesD[idx] = allBees[countA + countB + countC + idx];
				}
			}
			if (switchCount != 0) {
				switchOn = new boolean[switchCount][1];
				switches = new byte[switchCount][11];
				for (byte idx = 0; idx < switchCount; idx++) {
					switchOn[idx] = (boolean[]) switchStates.elementAt(idx);
					switches[idx] = (byte[]) switchData.elementAt(idx);
				}
			}
			if (toggleCount != 0) {
				toggleOn = new boolean[toggleCount][1];
				toggles = new byte[toggleCount][11];
				for (byte idx = 0; idx < toggleCount; idx++) {
					toggleOn[idx] = (boolean[]) toggleStates.elementAt(idx);
					toggles[idx] = (byte[]) toggleData.elementAt(idx);
				}
			}
		}
		// Runs whether or not a script ran, dropping the lists once their content is in arrays.
		releaseVectors();
	}

	public void createVectors() {
		switchData = new Vector();
		switchStates = new Vector();
		toggleData = new Vector();
		toggleStates = new Vector();
		beeGroupList = new Vector();
		beeList = new Vector();
		portalList = new Vector();
	}

	public void releaseVectors() {
		beeGroupList.removeAllElements();
		beeList.removeAllElements();
		switchData.removeAllElements();
		switchStates.removeAllElements();
		toggleData.removeAllElements();
		toggleStates.removeAllElements();
		portalList.removeAllElements();
		beeGroupList = null;
		beeList = null;
		switchData = null;
		switchStates = null;
		toggleData = null;
		toggleStates = null;
		portalList = null;
		System.gc();
	}

	// counts coins, finds the start position and clears bee markers
	public void scanMap() {
		for (byte r = 0; r < mapWidth; r++) {
			for (byte c = 0; c < mapWidth; c++) {
				// If several start tiles exist the last one scanned wins; with none, row and col
				// keep the 0 set by iniItems.
				switch (mapObjects[r][c]) {
				case 40:
					coinTotal++;
					break;
				case 42:
					row = r;
					col = c;
					break;
				case 43:
				case 46:
				case 47:
				case 48:
					// Bee markers come out of the map because drawBeeGroup writes code 43 back
					// each frame from the bee arrays.
					mapObjects[r][c] = 0;
					break;
				default:
					break;
				}
			}
		}
	}

	public void initScroll() {
		// Scroll keeps the player four tiles from the top-left corner. Example: row 6 gives
		// scrollY = 44.
		scrollY = (row - 4) * tileHeight;
		scrollX = (col - 4) * tileWidth;
	}

	public void initSprites() {
		// Shared images load once per run; the player sprite loads again each level.
		if (needsImageLoad) {
			loadMapImages();
			loadBeeImage();
			loadEffectImages();
			needsImageLoad = false;
		}
		loadPlayer();
	}

	public void loadMapImages() {
		mapStone = dataManager.loadImage("brick.png");
		mapGround = dataManager.loadImage("ground.png");
		mapItem = dataManager.loadImage("elements.png");
		tab = dataManager.loadImage("tick.png");
		faceImage = dataManager.loadImage("feel_qian.png");
		winPic = dataManager.loadImage("vict.png");
		failImage = dataManager.loadImage("fail.png");
	}

	public void loadBeeImage() {
		beeImage = dataManager.loadImage("bee.png");
	}

	public void loadEffectImages() {
		waterImage = dataManager.loadImage("inwater.png");
		waterAnim = new FrameAnimation(waterImage, spriteWidth, spriteHeight);
		waterAnim.setFrame(0);
		fireImage = dataManager.loadImage("infire.png");
		fireAnim = new FrameAnimation(fireImage, spriteWidth, spriteHeight);
		fireAnim.setFrame(0);
	}

	public void loadPlayer() {
		madamImage = dataManager.loadImage("madam_qian.png");
		madam = new FrameAnimation(madamImage, spriteWidth, spriteHeight);
		// With scrollX = (col - 4) × 22 the sprite always lands at x 88 + FillX and y (row + 1) ×
		// 22 - (row - 4) × 22 = 110 + FillY, whatever the tile.
		madam.setPosition(col * tileWidth + FillX - scrollX, (row + 1)
				* tileHeight + FillY - scrollY);
		madam.setFrame(0);
	}

	public void drawGame(Graphics g) {
		// Paint order is the layer order: later calls draw over earlier ones.
		drawBackground(g);
		drawMapBg(g);
		drawMapObjects(g);
		drawBees(g);
		drawPlayer(g);
		drawStatusBar(g);
	}

	public void drawBackground(Graphics g) {
		g.setColor(0x00BFFF);
		g.fillRect(0, 0, width, height);
	}

	public void drawTile(Graphics g, Image image, int x, int y, int frame) {
		// Clip to one tile and shift the sheet so the wanted frame lands in it. For example, frame
		// 39 is column 39 % 12 = 3 and row 3, so the sheet is drawn 66 px left and 66 px up.
		g.setClip(x, y, tileWidth, tileHeight);
		int frameCol = frame % itemNumInaRow;
		int frameRow = frame / itemNumInaRow;
		g.drawImage(image, x - tileWidth * frameCol, y - frameRow * tileHeight,
				Graphics.LEFT | Graphics.TOP);
	}

	public void drawMapBg(Graphics g) {
		// Flips once per drawn frame, so the two pairs of sparkles alternate.
		movesign = !movesign;
		// Only a window of 14 rows by 10 columns around the player is drawn: rows row - 7 to row +
		// 6 and columns col - 5 to col + 4.
		for (int r = row - 7; r < row + 7; r++) {
			for (int c = col - 5; c < col + 5; c++) {
				// The literal 17 is the last index of the 18 × 18 map; cells outside it are
				// skipped.
				if (r >= 0 && r <= 17 && c >= 0 && c <= 17) {
					int x = tileWidth * c + FillX - scrollX;
					int y = tileHeight * r + FillY - scrollY;
					if (mapBg[r][c] == 44) {
						g.setClip(x, y, tileWidth, tileHeight);
						g.drawImage(mapStone, x, y, Graphics.LEFT | Graphics.TOP);
					} else if (mapBg[r][c] == 45) {
						g.setClip(x, y, tileWidth, tileHeight);
						g.drawImage(mapGround, x, y, Graphics.LEFT | Graphics.TOP);
					} else if (mapBg[r][c] != 0 && mapBg[r][c] != 44
							&& mapBg[r][c] != 45) {
						// Any other non-zero value is a frame from the shared sheet, numbered from
						// 1, so the frame is the value minus one.
						drawTile(g, mapItem, x, y, mapBg[r][c] - 1);
					}
					// sparkles on water tiles
					if (mapBg[r][c] == 3) {
						g.setClip(x, y, tileWidth, tileHeight);
						if (movesign) {
							g.setColor(0xFFFFFF);
							g.fillArc(x + 4, y + 4, 1, 1, 0, 360);
							g.fillArc(x + 12, y + 12, 1, 1, 0, 360);
						} else {
							g.setColor(0xF6F1E8);
							g.fillArc(x + 12, y + 4, 1, 1, 0, 360);
							g.fillArc(x + 4, y + 12, 1, 1, 0, 360);
						}
					}
				}
			}
		}
	}

	public void drawMapObjects(Graphics g) {
		for (int r = row - 7; r < row + 7; r++) {
			for (int c = col - 5; c < col + 5; c++) {
				// Skips empty cells, the start marker, bees (drawn by drawBees) and 44 and 45; a
				// coin door opened by openCoinDoor becomes 45 and so is not drawn.
				if (r >= 0 && r <= 17 && c >= 0 && c <= 17
						&& mapObjects[r][c] != 0 && mapObjects[r][c] != 42
						&& mapObjects[r][c] != 43 && mapObjects[r][c] != 44
						&& mapObjects[r][c] != 45) {
					drawTile(g, mapItem, tileWidth * c + FillX - scrollX,
							tileHeight * r + FillY - scrollY,
							mapObjects[r][c] - 1);
				}
			}
		}
	}

	public void moveByKey(byte direction) {
		switch (direction) {
		case 1:
			// Each direction passes its two walking frames and a half-tile scroll step; up and
			// down move scrollY, left and right move scrollX.
			stepAnim(6, 7, 0, -stepSize);
			break;
		case 2:
			stepAnim(0, 1, 0, stepSize);
			break;
		case 3:
			stepAnim(2, 3, -stepSize, 0);
			break;
		case 4:
			stepAnim(4, 5, stepSize, 0);
			break;
		default:
			break;
		}
	}

	// walks one tile in two half steps, alternating the two frames
	public void stepAnim(int frameA, int frameB, int dx, int dy) {
		stepTimer++;
		// keysEnabled = false stops gameAction from reading keys while the step is animated.
		keysEnabled = false;
		// stepTimer goes 1, 2, 3 over three frames: frames 1 and 2 each scroll 11 px, which makes
		// one 22 px tile, and frame 3 ends the step.
		if (stepTimer == 3) {
			status = 14;
			stepTimer = 0;
			keysEnabled = true;
			return;
		}
		switch (stepTimer) {
		case 0:
			madam.setFrame(frameA);
			break;
		case 1:
			scrollX += dx;
			scrollY += dy;
			madam.setFrame(frameB);
			break;
		case 2:
			scrollX += dx;
			scrollY += dy;
			madam.setFrame(frameA);
			break;
		default:
			break;
		}
	}

	public void drawPlayer(Graphics g) {
		madam.paint(g);
	}

	public void drawWaterState(Graphics g) {
		// Water: 24 frames at 6 frames per picture, then the player is put back.
		playDeathAnim(24, 6, waterAnim);
		drawBackground(g);
		drawMapBg(g);
		drawMapObjects(g);
		drawBees(g);
		drawWaterAnim(g);
		drawStatusBar(g);
	}

	public void playDeathAnim(int limit, int frameDelay, FrameAnimation anim) {
		// Shared counter; the limit sets how long the death lasts. For example, with fire, limit
		// 29 and delay 6 show pictures 0 to 4.
		counter++;
		if (counter > limit) {
			counter = 0;
			// Restore the position saved before the fatal move and set status before loseLife, so
			// a third death can still change status to the fail animation.
			row = preRow;
			col = preCol;
			scrollX = preScrollX;
			scrollY = preScrollY;
			madam.setPosition(col * tileWidth + FillX - scrollX, (row + 1)
					* tileHeight + FillY - scrollY);
			madam.setFrame(0);
			status = 14;
			loseLife();
		}
		// After a reset counter is 0, so the next death starts again at picture 0.
		anim.setFrame(counter / frameDelay);
	}

	public void drawWaterAnim(Graphics g) {
		waterAnim.paint(g);
	}

	public void drawFireState(Graphics g) {
		playDeathAnim(29, 6, fireAnim);
		drawBackground(g);
		drawMapBg(g);
		drawMapObjects(g);
		drawBees(g);
		drawFireAnim(g);
		drawStatusBar(g);
	}

	public void drawFireAnim(Graphics g) {
		fireAnim.paint(g);
	}

	public void drawMoveState(Graphics g) {
		updateConveyor();
		drawBackground(g);
		drawMapBg(g);
		drawMapObjects(g);
		drawBees(g);
		drawPlayer(g);
		drawStatusBar(g);
	}

	// conveyor tiles carry the player one tile along their direction
	public void updateConveyor() {
		// Codes 5, 6, 7 and 8 carry the player left, down, right and up; status stays 23 after a
		// move, so the next frame runs this again on the new tile, and a tile that is not one of
		// these returns to 14.
		switch (mapBg[row][col]) {
		case 5:
			moveDirection = 3;
			savePosition(row, col);
			// As for a key step: pick up an item on the next tile, lose items on this one, then
			// move only if no hazard starts, the way is open and any box can be pushed.
			pickItem(row, col - 1);
			checkItemLoss(row, col);
			if (!checkHazards(row, col) && !isBlocked(row, col - 1, 6)
					&& pushBox(row, col - 1, row, col - 2, 2)) {
				// A conveyor moves a whole tile in one frame, without the half steps of stepAnim.
				shiftPlayer(2, 0, -1, -tileWidth, 0);
				break;
			}
			status = 14;
			break;
		case 6:
			moveDirection = 2;
			savePosition(row, col);
			pickItem(row + 1, col);
			checkItemLoss(row, col);
			if (!checkHazards(row, col) && !isBlocked(row + 1, col, 0)
					&& pushBox(row + 1, col, row + 2, col, 0)) {
				shiftPlayer(0, 1, 0, 0, tileWidth);
				break;
			}
			status = 14;
			break;
		case 7:
			moveDirection = 4;
			savePosition(row, col);
			pickItem(row, col + 1);
			checkItemLoss(row, col);
			if (!checkHazards(row, col) && !isBlocked(row, col + 1, 4)
					&& pushBox(row, col + 1, row, col + 2, 4)) {
				shiftPlayer(4, 0, 1, tileWidth, 0);
				break;
			}
			status = 14;
			break;
		case 8:
			// Unlike the other three directions, this one picks the item before saving the
			// position.
			moveDirection = 1;
			pickItem(row - 1, col);
			savePosition(row, col);
			checkItemLoss(row, col);
			if (!checkHazards(row, col) && !isBlocked(row - 1, col, 6)
					&& pushBox(row - 1, col, row - 2, col, 6)) {
				shiftPlayer(6, -1, 0, 0, -tileWidth);
				break;
			}
			status = 14;
			break;
		default:
			status = 14;
			break;
		}
	}

	public void shiftPlayer(int frame, int dRow, int dCol, int dx, int dy) {
		// Moves the tile and the scroll by the same amount, so the player stays in place on
		// screen.
		madam.setFrame(frame);
		row += dRow;
		col += dCol;
		scrollX += dx;
		scrollY += dy;
	}

	public void drawSlideState(Graphics g) {
		updateSlide();
		drawBackground(g);
		drawMapBg(g);
		drawMapObjects(g);
		drawBees(g);
		drawPlayer(g);
		drawStatusBar(g);
	}

	// on ice the player keeps sliding, turning aside when blocked ahead
	public void updateSlide() {
		// The player keeps moving in moveDirection while the next tile is ice; if it is not, the
		// two sides are tried in order; if neither is ice, one last step is taken ahead and the
		// slide ends in state 14.
		switch (moveDirection) {
		case 1:
			pickItem(row - 1, col);
			// Conveyors and item loss on the current tile apply during a slide too.
			applyTileEffects(row, col);
			if (slideUp() || slideLeft() || slideRight()) {
				break;
			}
			moveUp();
			status = 14;
			break;
		case 2:
			pickItem(row + 1, col);
			applyTileEffects(row, col);
			if (slideDown() || slideLeft() || slideRight()) {
				break;
			}
			moveDown();
			status = 14;
			break;
		case 3:
			pickItem(row, col - 1);
			applyTileEffects(row, col);
			if (slideLeft() || slideUp() || slideDown()) {
				break;
			}
			moveLeft();
			status = 14;
			break;
		case 4:
			pickItem(row, col + 1);
			applyTileEffects(row, col);
			if (slideRight() || slideUp() || slideDown()) {
				break;
			}
			moveRight();
			status = 14;
			break;
		default:
			break;
		}
	}

	public boolean slideUp() {
		if (isSlideTile(row - 1, col)) {
			moveUp();
			return true;
		}
		return false;
	}

	public void moveUp() {
		pickItem(row - 1, col);
		movePlayer(6, -1, 0, 0, -tileWidth);
		moveDirection = 1;
	}

	public boolean slideDown() {
		if (isSlideTile(row + 1, col)) {
			moveDown();
			return true;
		}
		return false;
	}

	public void moveDown() {
		pickItem(row + 1, col);
		movePlayer(0, 1, 0, 0, tileWidth);
		moveDirection = 2;
	}

	public boolean slideLeft() {
		if (isSlideTile(row, col - 1)) {
			moveLeft();
			return true;
		}
		return false;
	}

	public void moveLeft() {
		pickItem(row, col - 1);
		movePlayer(2, 0, -1, -tileWidth, 0);
		moveDirection = 3;
	}

	public boolean slideRight() {
		if (isSlideTile(row, col + 1)) {
			moveRight();
			return true;
		}
		return false;
	}

	public void moveRight() {
		pickItem(row, col + 1);
		movePlayer(4, 0, 1, tileWidth, 0);
		moveDirection = 4;
	}

	public boolean isSlideTile(int r, int c) {
		// Ice is background codes 10 to 14; the caller indexes mapBg directly with the
		// neighbouring cell.
		switch (mapBg[r][c]) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			return true;
		default:
			return false;
		}
	}

	public void movePlayer(int frame, int dRow, int dCol, int dx, int dy) {
		madam.setFrame(frame);
		row += dRow;
		col += dCol;
		scrollX += dx;
		scrollY += dy;
	}

	public void drawBees(Graphics g) {
		// The group number picks both the timer and the row of beeGroups, so beeGroups row i must
		// describe the i-th bee array.
		drawBeeGroup(g, beesA, 0);
		drawBeeGroup(g, beesB, 1);
		drawBeeGroup(g, beesC, 2);
		drawBeeGroup(g, beesD, 3);
	}

	// a bee group moves along its path; only the visible part of the path is occupied
	public void drawBeeGroup(Graphics g, byte[][] bees, int group) {
		if (bees != null) {
			byte frame = 0;
			if (group == 0) {
				beeTimerA++;
				// The timer runs 0 to delay × length - 1. For example, with a 6-cell path and
				// delay 3 it runs 0 to 17, and frame = timer / 3 gives path steps 0 to 5.
				if (beeTimerA > beeFrameDelay * beeGroups[group][0] - 1) {
					beeTimerA = 0;
				}
				frame = (byte) (beeTimerA / beeFrameDelay);
			} else if (group == 1) {
				beeTimerB++;
				if (beeTimerB > beeFrameDelay * beeGroups[group][0] - 1) {
					beeTimerB = 0;
				}
				frame = (byte) (beeTimerB / beeFrameDelay);
			} else if (group == 2) {
				beeTimerC++;
				if (beeTimerC > beeFrameDelay * beeGroups[group][0] - 1) {
					beeTimerC = 0;
				}
				frame = (byte) (beeTimerC / beeFrameDelay);
			} else if (group == 3) {
				beeTimerD++;
				if (beeTimerD > beeFrameDelay * beeGroups[group][0] - 1) {
					beeTimerD = 0;
				}
				frame = (byte) (beeTimerD / beeFrameDelay);
			}
			// Every cell of the path is cleared first, then only the cells now holding a bee get
			// code 43, so checkBee sees where the bees are in this frame.
			for (byte b = 0; b < beeGroups[group][0]; b++) {
				mapObjects[bees[b][beeRowIndex]][bees[b][beeColIndex]] = 0;
			}
			for (byte b = 0; b < beeGroups[group][4]; b++) {
				// Bees follow each other along the path: bee b stands frame + b cells ahead,
				// wrapping at the path length.
				byte index = (byte) ((frame + b) % beeGroups[group][0]);
				drawBee(g, bees, index);
				mapObjects[bees[index][beeRowIndex]][bees[index][beeColIndex]] = 43;
			}
		}
	}

	public void drawBee(Graphics g, byte[][] bees, int index) {
		// Bees outside the 9-column by 13-row window around the player are not drawn, though they
		// still block their cells.
		if (bees[index][beeColIndex] >= col - 5
				&& bees[index][beeColIndex] < col + 4
				&& bees[index][beeRowIndex] >= row - 7
				&& bees[index][beeRowIndex] < row + 6) {
			drawTile(g, beeImage, tileWidth * bees[index][beeColIndex] + FillX
					- scrollX, tileHeight * bees[index][beeRowIndex] + FillY
					- scrollY, bees[index][beeFrameIndex]);
		}
	}

	public void drawWinAnim(Graphics g) {
		// The clip grows 2 px to each side per frame, uncovering the picture from the centre out;
		// from 0 it takes 51 frames before the score is added and the score panel opens.
		counter += 2;
		if (counter > 100) {
			counter = 0;
			addScore();
			status = 30;
		}
		g.setClip((width >> 1) - counter, 0, 2 * counter, height);
		g.drawImage(winPic, width >> 1, height >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public void drawHalfImage(Graphics g, Image image, int x, int y, int frame) {
		// Shows one half of the picture: frame 0 is the left half and frame 1 the right half.
		int halfWidth = image.getWidth() >> 1;
		int imageHeight = image.getHeight();
		g.setClip(x, y, halfWidth, imageHeight);
		g.drawImage(image, x - halfWidth * (frame % itemNumInaRow), y - frame
				/ itemNumInaRow * imageHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, width, height);
	}

	// the two halves of the fail picture close in, bounce back and close again
	public void drawFailAnim(Graphics g) {
		// gameOver starts counter at -60, so phase 0 takes 66 frames to reach 6. Phase 1 goes back
		// to -26, and phase 2 returns to 6 and opens the game-over screen.
		if (failPhase[0]) {
			counter++;
			if (counter > 5) {
				failPhase[0] = false;
				failPhase[1] = true;
				failPhase[2] = false;
			}
		} else if (failPhase[1]) {
			counter--;
			if (counter < -25) {
				failPhase[0] = false;
				failPhase[1] = false;
				failPhase[2] = true;
			}
		} else if (failPhase[2]) {
			counter++;
			if (counter > 5) {
				counter = 0;
				failPhase[0] = true;
				failPhase[1] = false;
				failPhase[2] = false;
				status = 28;
			}
		}
		// The left half is drawn at x = counter and the right one mirrored from the right edge, so
		// a rising counter brings them together.
		drawHalfImage(g, failImage, counter, (height >> 1) - 34, 0);
		drawHalfImage(g, failImage, width - 54 - counter, (height >> 1) - 34, 1);
	}

	public void drawFailScreen(Graphics g) {
		g.setClip(0, 0, width, height);
		g.drawImage(failImage, width >> 1, height >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString(captionContinuation, width >> 1, height * 7 / 9,
				Graphics.HCENTER | Graphics.TOP);
	}

	public void gameOver() {
		// Negative so drawFailAnim starts with the halves apart.
		counter = -60;
		GameLevel = firstLevel;
		currentMusic = 0;
		stopMusic();
		playMusicById(musFailed);
		faceIndex = faceSad;
		status = 27;
	}

	// after a bee sting the player returns to the last saved position
	public void updateStung() {
		// The stung face shows for 21 frames before the player is put back.
		counter++;
		if (counter > 20) {
			counter = 0;
			row = preRow;
			col = preCol;
			scrollX = preScrollX;
			scrollY = preScrollY;
			madam.setPosition(col * tileWidth + FillX - scrollX, (row + 1)
					* tileHeight + FillY - scrollY);
			madam.setFrame(0);
			// Status is set before loseLife, so a third death still switches to the fail
			// animation.
			status = 14;
			loseLife();
		}
	}

	public void loseLife() {
		// The third death ends the game. The status bar shows the remaining lives as maxLives -
		// deathCount.
		deathCount++;
		if (deathCount >= maxLives) {
			gameOver();
		}
	}

	public void drawMessageBox(Graphics g, String s) {
		clearScreen(g);
		g.setColor(0xFF0000);
		g.drawRect(20, height * 3 / 9, width - 40, height * 3 / 9);
		g.setColor(0);
		g.drawString(s, (width >> 1) + 5, height * 4 / 9, Graphics.HCENTER
				| Graphics.TOP);
	}

	public void drawStatsPanel(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x00FF00);
		// A green border 2 px larger than the orange panel, which covers the middle three quarters
		// of the width.
		g.fillRect((width >> 3) - 2, height * 3 / 18 - 2, (width >> 2) * 3 + 4,
				height * 6 / 9 + 4);
		g.setColor(0xF38C28);
		g.fillRect(width >> 3, height * 3 / 18, (width >> 2) * 3, height * 6 / 9);
		g.setColor(0xFF0000);
		g.drawRect((width >> 3) - 2, height * 3 / 18 - 2, (width >> 2) * 3 + 4,
				height * 6 / 9 + 4);
		g.drawRoundRect(width >> 3, height * 3 / 18, (width >> 2) * 3,
				height * 6 / 9, 3, 3);
		g.setColor(0x0000FF);
		// The lines match addScore. For example, 5 coins and 1 death show 250, -20 and 50, so the
		// level score is 280.
		g.drawString(coinScoreLabel + (keyCoin * 50), (width >> 3) + 3,
				height * 2 / 9, Graphics.LEFT | Graphics.TOP);
		g.drawString(deathScoreLabel + (deathCount * deathPenalty),
				(width >> 3) + 3, height * 3 / 9, Graphics.LEFT | Graphics.TOP);
		g.drawString(bonusLabel + 50, (width >> 3) + 3, height * 4 / 9,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(levelScoreLabel + levelScore, (width >> 3) + 3,
				height * 5 / 9, Graphics.LEFT | Graphics.TOP);
		g.drawString(totalScoreLabel + totalScore, (width >> 3) + 3,
				height * 6 / 9, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xFF0000);
		g.drawString(captionContinuation, width >> 1, height * 8 / 9,
				Graphics.HCENTER | Graphics.TOP);
	}

	public void drawFrame(Graphics g, Image image, int x, int y, int frameWidth,
			int frameHeight, int frame) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frameWidth * (frame % itemNumInaRow), y - frame
				/ itemNumInaRow * frameHeight, Graphics.LEFT | Graphics.TOP);
	}

	// bottom bar: face, lives, keys and potions (grey boxes cover missing ones)
	public void drawStatusBar(Graphics g) {
		g.setClip(0, height - 32, width, 32);
		g.drawImage(tab, 0, height - 32, Graphics.LEFT | Graphics.TOP);
		// Both face pictures are 30 × 26 frames: the current mood and the fixed lives icon.
		drawFrame(g, faceImage, 2, height - 29, 30, 26, faceIndex);
		drawFrame(g, faceImage, 70, height - 29, 30, 26, faceLives);
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFF00);
		g.drawString("" + (maxLives - deathCount) + "×", 50, height - 20,
				Graphics.LEFT | Graphics.TOP);
		// Grey boxes cover the slots of items not held: keys in the top row, potions in the bottom
		// row, in four 16 px columns at the right edge.
		g.setColor(0x868076);
		if (keyC == 0) {
			g.fillRect(width - 64 + 2, height - 32 + 2, 12, 12);
		}
		if (keyB == 0) {
			g.fillRect(width - 48 + 2, height - 32 + 2, 12, 12);
		}
		if (keyD == 0) {
			g.fillRect(width - 32 + 2, height - 32 + 2, 12, 12);
		}
		if (keyA == 0) {
			g.fillRect(width - 16 + 2, height - 32 + 2, 12, 12);
		}
		if (!waterPotion) {
			g.fillRect(width - 64 + 1, height - 16, 14, 14);
		}
		if (!icePotion) {
			g.fillRect(width - 48 + 1, height - 16, 14, 14);
		}
		if (!beltPotion) {
			g.fillRect(width - 32 + 1, height - 16, 14, 14);
		}
		if (!firePotion) {
			g.fillRect(width - 16 + 1, height - 16, 14, 14);
		}
	}

	public void keyPress(int keyCode) {
		// A hazard on the current tile starts its own state, and no step is taken that frame.
		if (checkHazards(row, col)) {
			return;
		}
		// This may set status 23 for a conveyor; with no direction key that state stays, and a
		// direction key below replaces it.
		applyTileEffects(row, col);
		switch (keyCode) {
		// Left soft key opens the in-game menu with the title tune and marks it as opened from a
		// level.
		case -6:
			currentMusic = 0;
			stopMusic();
			playMusicById(musTitle);
			status = 15;
			showpop = true;
			itemIndex = 0;
			break;
		case -4:
		case KEY_NUM6:
			moveDirection = 4;
			// The position is saved before any check, so a later trap or death returns here.
			savePosition(row, col);
			// A portal moves row and col before the checks below, which read them afresh, so after
			// teleporting the player steps one more tile in the same direction, past the stored
			// destination.
			checkPortal(row, col + 1);
			if (isBlocked(row, col + 1, 4)) {
				return;
			}
			if (!pushBox(row, col + 1, row, col + 2, 4)) {
				return;
			}
			// The tile changes now; stepAnim then scrolls to it over the next frames.
			col++;
			status = 20;
			break;
		case -3:
		case KEY_NUM4:
			moveDirection = 3;
			savePosition(row, col);
			checkPortal(row, col - 1);
			if (isBlocked(row, col - 1, 2)) {
				return;
			}
			if (!pushBox(row, col - 1, row, col - 2, 2)) {
				return;
			}
			col--;
			status = 19;
			break;
		case -2:
		case KEY_NUM8:
			moveDirection = 2;
			savePosition(row, col);
			checkPortal(row + 1, col);
			if (isBlocked(row + 1, col, 0)) {
				return;
			}
			if (!pushBox(row + 1, col, row + 2, col, 0)) {
				return;
			}
			row++;
			status = 18;
			break;
		case -1:
		case KEY_NUM2:
			moveDirection = 1;
			savePosition(row, col);
			checkPortal(row - 1, col);
			if (isBlocked(row - 1, col, 6)) {
				return;
			}
			if (!pushBox(row - 1, col, row - 2, col, 6)) {
				return;
			}
			row--;
			status = 17;
			break;
		default:
			break;
		}
	}

	public void savePosition(int r, int c) {
		preRow = row;
		preCol = col;
		preScrollX = scrollX;
		preScrollY = scrollY;
	}

	public boolean isBlocked(int r, int c, int frame) {
		// The player turns to face the direction even when the way is blocked.
		madam.setFrame(frame);
		// The checks short-circuit in order: a door uses up a key and a coin door opens only when
		// every check before it passed. The switches, toggles and pick-ups below run only when the
		// tile can be entered.
		if (isNotWall(r, c) && openDoor(r, c) && openCoinDoor(r, c)
				&& isPassable(r, c) && isNotObstacle(r, c)) {
			pressSwitch(r, c);
			pressToggle(r, c);
			pickItem(r, c);
			return false;
		}
		return true;
	}

	// true when the tile started a death, win, slide or conveyor sequence
	public boolean checkHazards(int r, int c) {
		// The first hazard found wins, in the order water, fire, trap, ice, bee, goal; each one
		// that fires has already set its state.
		if (!checkWater(r, c)) {
			return true;
		}
		if (!checkFire(r, c)) {
			return true;
		}
		if (!checkTrap(r, c)) {
			return true;
		}
		if (!checkIce(r, c)) {
			return true;
		}
		if (!checkBee(r, c)) {
			return true;
		}
		if (!checkGoal(r, c)) {
			return true;
		}
		return false;
	}

	public void applyTileEffects(int r, int c) {
		// checkConveyor's return value is not used here; its effect is the state change.
		checkConveyor(r, c);
		checkItemLoss(r, c);
	}

	public boolean isNotWall(int r, int c) {
		if (mapBg[r][c] == 44) {
			return false;
		}
		return true;
	}

	public void pickItem(int r, int c) {
		// Every pick-up clears the cell, so an item is collected only once.
		switch (mapObjects[r][c]) {
		case 15:
			keyA++;
			mapObjects[r][c] = 0;
			faceIndex = faceHappy;
			break;
		case 16:
			keyB++;
			mapObjects[r][c] = 0;
			faceIndex = faceHappy;
			break;
		case 17:
			keyC++;
			mapObjects[r][c] = 0;
			faceIndex = faceHappy;
			break;
		case 18:
			keyD++;
			mapObjects[r][c] = 0;
			faceIndex = faceHappy;
			break;
		case 19:
			mapObjects[r][c] = 0;
			waterPotion = true;
			faceIndex = faceHappy;
			break;
		case 20:
			mapObjects[r][c] = 0;
			firePotion = true;
			faceIndex = faceHappy;
			break;
		case 21:
			mapObjects[r][c] = 0;
			icePotion = true;
			faceIndex = faceHappy;
			break;
		case 22:
			mapObjects[r][c] = 0;
			beltPotion = true;
			faceIndex = faceHappy;
			break;
		case 40:
			keyCoin++;
			mapObjects[r][c] = 0;
			faceIndex = faceHappy;
			break;
		default:
			break;
		}
	}

	// a door opens only with a key of the matching colour
	public boolean openDoor(int r, int c) {
		byte tile = mapObjects[r][c];
		// Key A opens door 34, B opens 31, C opens 32 and D opens 33; without the matching key the
		// door blocks.
		if (keyA == 0 && tile == 34) {
			return false;
		}
		if (keyB == 0 && tile == 31) {
			return false;
		}
		if (keyC == 0 && tile == 32) {
			return false;
		}
		if (keyD == 0 && tile == 33) {
			return false;
		}
		// Each door uses up one key and disappears from the map.
		if (keyA != 0 && tile == 34) {
			keyA--;
			mapObjects[r][c] = 0;
			return true;
		}
		if (keyB != 0 && tile == 31) {
			keyB--;
			mapObjects[r][c] = 0;
			return true;
		}
		if (keyC != 0 && tile == 32) {
			keyC--;
			mapObjects[r][c] = 0;
			return true;
		}
		if (keyD != 0 && tile == 33) {
			keyD--;
			mapObjects[r][c] = 0;
			return true;
		}
		// Cells without a door pass.
		return true;
	}

	public boolean checkConveyor(int r, int c) {
		switch (mapBg[r][c]) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// Conveyor codes 5 to 9 start state 23 unless the conveyor potion is held.
			if (!beltPotion) {
				status = 23;
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	public boolean checkIce(int r, int c) {
		byte tile = mapBg[r][c];
		// Ice with the ice potion is walked on normally; without it the slide state starts.
		if (icePotion) {
			switch (tile) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				return true;
			default:
				break;
			}
		} else {
			switch (tile) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				status = 24;
				return false;
			default:
				break;
			}
		}
		return true;
	}

	public boolean checkFire(int r, int c) {
		byte tile = mapBg[r][c];
		if (tile == 4 && firePotion) {
			return true;
		}
		if (tile == 4 && !firePotion) {
			// The death picture is placed on the fire tile with the same formula as the player
			// sprite, but without the Fill offsets.
			fireAnim.setPosition(c * tileWidth - scrollX, (r + 1) * tileHeight
					- scrollY);
			faceIndex = faceSad;
			status = 22;
			return false;
		}
		return true;
	}

	public boolean checkWater(int r, int c) {
		byte tile = mapBg[r][c];
		if (tile == 3 && waterPotion) {
			return true;
		}
		if (tile == 3 && !waterPotion) {
			waterAnim.setPosition(c * tileWidth - scrollX, (r + 1) * tileHeight
					- scrollY);
			faceIndex = faceSad;
			status = 21;
			return false;
		}
		return true;
	}

	// this door opens only once every coin of the level is collected
	public boolean openCoinDoor(int r, int c) {
		if (mapObjects[r][c] == 39) {
			// Opens only when every coin counted by scanMap is collected, and turns into code 45,
			// which drawMapObjects does not draw.
			if (keyCoin == coinTotal) {
				mapObjects[r][c] = 45;
				return true;
			}
			return false;
		}
		return true;
	}

	public boolean checkGoal(int r, int c) {
		if (mapObjects[r][c] == 41) {
			// currentMusic ends up 0 after the one-shot victory tune, so an interruption does not
			// replay it.
			currentMusic = 0;
			stopMusic();
			playMusicById(musVictory);
			faceIndex = faceHappy;
			status = 26;
			return false;
		}
		return true;
	}

	public boolean pushBox(int boxRow, int boxCol, int targetRow, int targetCol,
			int frame) {
		// Returns true when there is no box, so the move goes on; false only when a box cannot
		// move.
		if (isBox(boxRow, boxCol)) {
			if (isBoxBlocked(targetRow, targetCol, frame)) {
				return false;
			}
			// The box moves one tile further in the walking direction.
			mapObjects[boxRow][boxCol] = 0;
			mapObjects[targetRow][targetCol] = 2;
			// a box pushed into water or fire fills it
			switch (mapBg[targetRow][targetCol]) {
			case 3:
			case 4:
				mapObjects[targetRow][targetCol] = 0;
				mapBg[targetRow][targetCol] = 45;
				break;
			default:
				break;
			}
		}
		return true;
	}

	public boolean isBoxBlocked(int r, int c, int frame) {
		madam.setFrame(frame);
		byte bgTile = mapBg[r][c];
		byte objectTile = mapObjects[r][c];
		// A wall stops a box.
		if (bgTile == 44) {
			return true;
		}
		// A box stops at a door, and also at a box, key, potion, coin, coin door or goal, which it
		// would otherwise cover and wipe from the map.
		switch (objectTile) {
		case 2:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 31:
		case 32:
		case 33:
		case 34:
		case 39:
		case 40:
		case 41:
			return true;
		default:
			return false;
		}
	}

	public boolean isBox(int r, int c) {
		if (mapObjects[r][c] == 2) {
			return true;
		}
		return false;
	}

	public boolean checkBee(int r, int c) {
		if (mapObjects[r][c] == 43) {
			// Frame 8 is the stung picture; the sting state then runs updateStung.
			madam.setFrame(8);
			status = 25;
			return false;
		}
		return true;
	}

	public void pressSwitch(int r, int c) {
		// Every switch with a trigger cell here flips. When on, cell (6, 7) is cleared and cell
		// (9, 10) gets code 5; when off, cell (6, 7) gets code 8 back and cell (9, 10) is cleared.
		if (mapBg[r][c] == 30) {
			for (byte b = 0; b < switchCount; b++) {
				if (switches[b][1] == r && switches[b][2] == c
						|| switches[b][3] == r && switches[b][4] == c) {
					switchOn[b][0] = !switchOn[b][0];
					if (switchOn[b][0]) {
						mapObjects[switches[b][6]][switches[b][7]] = 0;
						mapObjects[switches[b][9]][switches[b][10]] = switches[b][5];
					} else {
						mapObjects[switches[b][6]][switches[b][7]] = switches[b][8];
						mapObjects[switches[b][9]][switches[b][10]] = 0;
					}
				}
			}
		}
	}

	public boolean isPassable(int r, int c) {
		// Codes 25 to 28 block the player but not a pushed box.
		switch (mapObjects[r][c]) {
		case 25:
		case 26:
		case 27:
		case 28:
			return false;
		default:
			return true;
		}
	}

	public void pressToggle(int r, int c) {
		// A toggle swaps codes 5 and 8 between cells (6, 7) and (9, 10) each time the player steps
		// on a trigger cell.
		if (mapBg[r][c] == 29) {
			for (byte b = 0; b < toggleCount; b++) {
				if (toggles[b][1] == r && toggles[b][2] == c
						|| toggles[b][3] == r && toggles[b][4] == c) {
					toggleOn[b][0] = !toggleOn[b][0];
					if (toggleOn[b][0]) {
						mapObjects[toggles[b][6]][toggles[b][7]] = toggles[b][8];
						mapObjects[toggles[b][9]][toggles[b][10]] = toggles[b][5];
					} else {
						mapObjects[toggles[b][6]][toggles[b][7]] = toggles[b][5];
						mapObjects[toggles[b][9]][toggles[b][10]] = toggles[b][8];
					}
				}
			}
		}
	}

	public boolean isNotObstacle(int r, int c) {
		if (mapObjects[r][c] == 23) {
			return false;
		}
		return true;
	}

	public void clearItems() {
		// Clears keys, coins and potions; iniItems calls this for each new or loaded level.
		keyA = 0;
		keyB = 0;
		keyC = 0;
		keyD = 0;
		keyCoin = 0;
		waterPotion = false;
		firePotion = false;
		icePotion = false;
		beltPotion = false;
	}

	// the exclamation mark takes away all keys and potions
	public void checkItemLoss(int r, int c) {
		// Coins are kept; only keys and potions are lost.
		if (mapObjects[r][c] == 36) {
			faceIndex = faceSad;
			keyA = 0;
			keyB = 0;
			keyC = 0;
			keyD = 0;
			waterPotion = false;
			firePotion = false;
			icePotion = false;
			beltPotion = false;
		}
	}

	public boolean checkTrap(int r, int c) {
		if (mapObjects[r][c] == 38) {
			// A trap sends the player back to the saved position and costs a life.
			row = preRow;
			col = preCol;
			scrollX = preScrollX;
			scrollY = preScrollY;
			madam.setPosition(col * tileWidth + FillX - scrollX, (row + 1)
					* tileHeight + FillY - scrollY);
			madam.setFrame(0);
			status = 14;
			loseLife();
			return false;
		}
		return true;
	}

	public void checkPortal(int r, int c) {
		if (mapBg[r][c] == 37) {
			// A portal record holds its cell at bytes 0 and 1, then one flag and a destination for
			// each direction: right 2-4, down 5-7, left 8-10, up 11-13. A zero flag means the
			// portal does nothing in that direction.
			for (short s = 0; s < portalCount; s++) {
				if (portals[s][0] == r && portals[s][1] == c) {
					switch (moveDirection) {
					case 1:
						if (portals[s][11] != 0) {
							teleport(portals[s][12], portals[s][13]);
						}
						break;
					case 2:
						if (portals[s][5] != 0) {
							teleport(portals[s][6], portals[s][7]);
						}
						break;
					case 3:
						if (portals[s][8] != 0) {
							teleport(portals[s][9], portals[s][10]);
						}
						break;
					case 4:
						if (portals[s][2] != 0) {
							teleport(portals[s][3], portals[s][4]);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public void teleport(int r, int c) {
		row = (byte) r;
		col = (byte) c;
		// The scroll is set the same way as initScroll, keeping the player four tiles in from the
		// corner.
		scrollX = (col - 4) * tileWidth;
		scrollY = (row - 4) * tileHeight;
	}

	// makes sure the record store holds its 13 records
	public void openRecord() {
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			// In a new store record IDs start at 1, so these one-byte records get IDs 1 to 13, the
			// IDs that saveGame and loadGame use.
			if (rs.getNumRecords() == 0) {
				byte[] empty = { 0 };
				// Thirteen records hold the two map layers, the state bytes, the bee groups, the
				// four bee types, the switches, the toggles and the portals.
				for (short s = 0; s < 13; s++) {
					rs.addRecord(empty, 0, empty.length);
				}
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveGame() {
		byte[] bgData = new byte[324];
		byte[] objectData = new byte[324];
		// The maps are stored row-major as 18 × 18 = 324 bytes. Index s maps to row s / 18 and
		// column s % 18, which is the layout unflatten(data, mapWidth) reads back.
		for (short s = 0; s < 324; s++) {
			int r = s / mapWidth;
			int c = s % mapWidth;
			bgData[s] = mapBg[r][c];
			objectData[s] = mapObjects[r][c];
		}
		// values above 127 are split into hundreds and remainder
		byte[] state = { row, col, (byte) (scrollX / 100), (byte) (scrollX % 100),
				(byte) (scrollY / 100), (byte) (scrollY % 100), GameLevel, keyA,
				keyB, keyC, keyD, keyCoin, (byte) (waterPotion ? 1 : 0),
				(byte) (firePotion ? 1 : 0), (byte) (icePotion ? 1 : 0),
				(byte) (beltPotion ? 1 : 0), deathCount, beeGroupCount,
				(byte) (beeTimerA / 100), (byte) (beeTimerA % 100),
				(byte) (beeTimerB / 100), (byte) (beeTimerB % 100),
				(byte) (beeTimerC / 100), (byte) (beeTimerC % 100),
				(byte) (beeTimerD / 100), (byte) (beeTimerD % 100),
				switchCount, toggleCount, portalCount, coinTotal,
				(byte) (totalScore / 100), (byte) (totalScore % 100) };
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			System.out.println("bgData = " + bgData.length);
			// Records 1 to 3 are always written; records 4 and 9 to 13 only when they exist.
			// loadGame reads those only when the matching count in the state record is non-zero.
			rs.setRecord(1, bgData, 0, bgData.length);
			rs.setRecord(2, objectData, 0, objectData.length);
			rs.setRecord(3, state, 0, state.length);
			if (beeGroups != null) {
				byte[] data = flatten(beeGroups, 5);
				rs.setRecord(4, data, 0, data.length);
			}
			// A missing bee type is written as one zero byte, which loadGame treats as no bees.
			if (beesA != null) {
				byte[] data = flatten(beesA, 5);
				rs.setRecord(5, data, 0, data.length);
			} else {
				rs.setRecord(5, new byte[1], 0, 1);
			}
			if (beesB != null) {
				byte[] data = flatten(beesB, 5);
				rs.setRecord(6, data, 0, data.length);
			} else {
				rs.setRecord(6, new byte[1], 0, 1);
			}
			if (beesC != null) {
				byte[] data = flatten(beesC, 5);
				rs.setRecord(7, data, 0, data.length);
			} else {
				rs.setRecord(7, new byte[1], 0, 1);
			}
			if (beesD != null) {
				byte[] data = flatten(beesD, 5);
				rs.setRecord(8, data, 0, data.length);
			} else {
				rs.setRecord(8, new byte[1], 0, 1);
			}
			if (switches != null) {
				byte[] data = flatten(switches, 11);
				rs.setRecord(9, data, 0, data.length);
			}
			if (switchOn != null) {
				byte[] data = flatten(switchOn, 1);
				rs.setRecord(10, data, 0, data.length);
			}
			if (toggles != null) {
				byte[] data = flatten(toggles, 11);
				rs.setRecord(11, data, 0, data.length);
			}
			if (toggleOn != null) {
				byte[] data = flatten(toggleOn, 1);
				rs.setRecord(12, data, 0, data.length);
			}
			if (portals != null) {
				byte[] data = flatten(portals, 14);
				rs.setRecord(13, data, 0, data.length);
			}
			rs.closeRecordStore();
			rs = null;
			System.out.println(" rs = " + rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] flatten(byte[][] data, int rowLength) {
		// Row-major: index s maps to row s / rowLength and column s % rowLength; every row must be
		// at least rowLength long.
		int size = rowLength * data.length;
		byte[] result = new byte[size];
		for (short s = 0; s < size; s++) {
			int r = s / rowLength;
			int c = s % rowLength;
			result[s] = data[r][c];
		}
		return result;
	}

	public byte[] flatten(boolean[][] data, int rowLength) {
		// Same layout as the byte version, with true stored as 1 and false as 0.
		int size = rowLength * data.length;
		byte[] result = new byte[size];
		for (short s = 0; s < size; s++) {
			int r = s / rowLength;
			int c = s % rowLength;
			if (data[r][c]) {
				result[s] = 1;
			} else {
				result[s] = 0;
			}
		}
		return result;
	}

	public boolean loadGame() {
		// Clears the current level first so nothing from it remains next to the loaded data.
		iniItems();
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			System.out.println("rs.getNumRecords() = " + rs.getNumRecords());
			// An empty store means nothing was ever saved; the caller then shows the no-record
			// message.
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				rs = null;
				return false;
			}
			byte[] bgData = rs.getRecord(1);
			byte[] objectData = rs.getRecord(2);
			byte[] state = rs.getRecord(3);
			byte[] groupData = rs.getRecord(4);
			byte[] beeDataA = rs.getRecord(5);
			byte[] beeDataB = rs.getRecord(6);
			byte[] beeDataC = rs.getRecord(7);
			byte[] beeDataD = rs.getRecord(8);
			byte[] switchBytes = rs.getRecord(9);
			byte[] switchOnBytes = rs.getRecord(10);
			byte[] toggleBytes = rs.getRecord(11);
			byte[] toggleOnBytes = rs.getRecord(12);
			byte[] portalBytes = rs.getRecord(13);
			System.out.println("bgData = " + bgData.length);
			// Rebuild the two layers with the row-major layout that saveGame wrote.
			mapBg = unflatten(bgData, mapWidth);
			System.out.println("mapBg = " + mapBg.length);
			mapObjects = unflatten(objectData, mapWidth);
			System.out.println("mapObjects = " + mapObjects.length);
			row = state[0];
			col = state[1];
			// Each split value is put back together as hundreds × 100 + remainder.
			scrollX = state[2] * 100 + state[3];
			scrollY = state[4] * 100 + state[5];
			GameLevel = state[6];
			keyA = state[7];
			keyB = state[8];
			keyC = state[9];
			keyD = state[10];
			keyCoin = state[11];
			waterPotion = state[12] == 1;
			firePotion = state[13] == 1;
			icePotion = state[14] == 1;
			beltPotion = state[15] == 1;
			deathCount = state[16];
			beeGroupCount = state[17];
			beeTimerA = state[18] * 100 + state[19];
			beeTimerB = state[20] * 100 + state[21];
			beeTimerC = state[22] * 100 + state[23];
			beeTimerD = state[24] * 100 + state[25];
			switchCount = state[26];
			toggleCount = state[27];
			portalCount = state[28];
			coinTotal = state[29];
			totalScore = state[30] * 100 + state[31];
			// Bee, switch, toggle and portal arrays are rebuilt only when their saved count is
			// non-zero, because those records may hold data from an older save or the
			// placeholders.
			if (beeGroupCount != 0) {
				beeGroups = unflatten(groupData, 5);
				// A length of 1 marks the placeholder that openRecord and saveGame write for a
				// group the level does not have, so that group stays null.
				if (beeDataA.length != 1) {
					beesA = unflatten(beeDataA, 5);
				}
				if (beeDataB.length != 1) {
					beesB = unflatten(beeDataB, 5);
				}
				if (beeDataC.length != 1) {
					beesC = unflatten(beeDataC, 5);
				}
				if (beeDataD.length != 1) {
					beesD = unflatten(beeDataD, 5);
				}
			}
			if (switchCount != 0) {
				switches = unflatten(switchBytes, 11);
				switchOn = unflattenBooleans(switchOnBytes, 1);
			}
			if (toggleCount != 0) {
				toggles = unflatten(toggleBytes, 11);
				toggleOn = unflattenBooleans(toggleOnBytes, 1);
			}
			if (portalCount != 0) {
				portals = unflatten(portalBytes, 14);
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public byte[][] unflatten(byte[] data, int rowLength) {
		int length = data.length;
		// Rows = length / rowLength, so the length should be a multiple of rowLength.
		byte[][] result = new byte[data.length / rowLength][rowLength];
		for (short s = 0; s < length; s++) {
			int r = s / rowLength;
			int c = s % rowLength;
			result[r][c] = data[s];
		}
		return result;
	}

	public boolean[][] unflattenBooleans(byte[] data, int rowLength) {
		int length = data.length;
		boolean[][] result = new boolean[length / rowLength][rowLength];
		for (short s = 0; s < length; s++) {
			int r = s / rowLength;
			int c = s % rowLength;
			// Bytes other than 0 and 1 keep Java's default false.
			if (data[s] == 1) {
				result[r][c] = true;
			} else if (data[s] == 0) {
				result[r][c] = false;
			}
		}
		return result;
	}

	public void addScore() {
		// 50 per coin, a fixed 50 bonus and -20 per death. For example, 4 coins and 2 deaths give
		// 200 + 50 - 40 = 210.
		levelScore = keyCoin * 50 + 50 + deathPenalty * deathCount;
		totalScore += levelScore;
	}

	public void playMusicById(byte id) {
		if (bPlayingSound) {
			switch (id) {
			// The final byte fields are compile-time constants, so they can serve as case labels.
			case musTitle:
				// Title and in-game music loop and keep currentMusic set, so showNotify can restart
				// them after an interruption.
				currentMusic = musTitle;
				dataManager.playMusic("/title.mid", true);
				break;
			case musVictory:
				currentMusic = musVictory;
				dataManager.playMusic("/vict.mid", false);
				// One-shot tunes reset currentMusic to 0, so showNotify does not replay a victory or
				// fail jingle.
				currentMusic = 0;
				break;
			case musFailed:
				currentMusic = musFailed;
				dataManager.playMusic("/fail.mid", false);
				currentMusic = 0;
				break;
			case musPlay:
				currentMusic = musPlay;
				// In-game music uses the same tune file as the title, but under its own id.
				dataManager.playMusic("/title.mid", true);
				break;
			default:
				break;
			}
		}
	}

	public void stopMusic() {
		dataManager.stopMusic();
	}

	// intro picture with flashing rays and the story typed out character by character
	public void drawScrollText(Graphics g, int count, int maxWidth) {
		// The picture band is filled with a solid colour first, so a picture narrower than the
		// screen has no gaps at its sides.
		int imageHeight = introduce.getHeight();
		g.setColor(0xEC4C1B);
		g.fillRect(0, 0, width, imageHeight);
		g.drawImage(introduce, width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFF00);
		// Flips every frame, so the rays jump between their two end-point sets.
		rayToggle = !rayToggle;
		for (short s = 0; s < 8; s++) {
			if (rayToggle) {
				g.drawLine(rayStart[s][0], rayStart[s][1], rayEnd[0][s][0],
						rayEnd[0][s][1]);
			} else {
				g.drawLine(rayStart[s][0], rayStart[s][1], rayEnd[1][s][0],
						rayEnd[1][s][1]);
			}
		}
		g.setColor(0);
		g.fillRect(0, imageHeight, width, height - imageHeight);
		g.setColor(0x00FF00);
		g.drawLine(0, imageHeight + 2, width, imageHeight + 2);
		g.setColor(0xFF0000);
		g.drawLine(0, imageHeight + 4, width, imageHeight + 4);
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		// Text is laid out on a fixed grid of charWidth by charHeight. For example, with width 176
		// and a 12 px glyph, maxWidth 166 gives 13 characters per line and a 5 px margin.
		int left = (width - maxWidth) / 2;
		int charsPerLine = maxWidth / charWidth;
		// 63 px are kept for the picture band and soft keys, minus two spare lines. With height
		// 208 and 14 px lines this gives 10 - 2 = 8 lines.
		int maxLines = (height - 63) / charHeight - 2;
		int lines = count / charsPerLine;
		int start = 0;
		// Once the text passes maxLines lines, the first maxLines × charsPerLine characters are
		// dropped and the rest is drawn from the top. In the example above that happens at 117
		// characters and skips the first 104.
		if (lines > maxLines) {
			start = maxLines * charsPerLine;
		}
		for (int i = start; i < count; i++) {
			int line = (i - start) / charsPerLine;
			int column = (i - start) % charsPerLine;
			g.drawChar(storyChars[i], column * charWidth + left, line
					* charHeight + imageHeight + 10, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	public void initEndScreen() {
		endImage = dataManager.loadImage("end.png");
		heartImage = dataManager.loadImage("heart.png");
		hearts = new FrameAnimation[2];
		hearts[0] = new FrameAnimation(heartImage, 15, 13);
		hearts[1] = new FrameAnimation(heartImage, 15, 13);
		// The two hearts are 15 × 13 frames, 20 px apart, placed from the left edge of the centred
		// end picture at mid-height.
		int x1 = ((width - endImage.getWidth()) >> 1) + 10;
		int y1 = height >> 1;
		int x2 = x1 + 20;
		hearts[0].setPosition(x1, y1);
		hearts[0].setFrame(3);
		hearts[1].setPosition(x2, y1);
		hearts[1].setFrame(3);
	}

	public void drawEndScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.drawImage(endImage, width >> 1, height >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		// Both hearts advance one frame per draw, so they beat together.
		hearts[0].nextFrame();
		hearts[0].paint(g);
		hearts[1].nextFrame();
		hearts[1].paint(g);
	}

	public void unloadEndImages() {
		// Dropped before the ranking is shown, since the end screen is not used again this run.
		endImage = null;
		heartImage = null;
		hearts = null;
		System.gc();
	}

	public void saveScore() {
		// The ranking store must be open before updateScores and loadRanking use it.
		dataManager.openRanking();
		// The entry is a fixed name, '&', and the run's total score.
		String entry = "player&" + totalScore;
		// The entry goes through encodeString and decodeString before it is handed to
		// updateScores.
		byte[] data = dataManager.encodeString(entry);
		String encoded = dataManager.decodeString(data);
		dataManager.updateScores(encoded);
		// The shown ranking is reloaded and the total cleared, so the next run starts from 0.
		loadRanking();
		totalScore = 0;
	}
}
