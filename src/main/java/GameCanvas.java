/*
 * The main class: the canvas with the game loop. It runs the state machine (boot, front end, match),
 * reads the resource packs, owns the options, keys, camera, clock and score, and hands drawing and
 * input to GameHelpers and Unit.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {


	static int camPanX;
	static int camPanY;
	static int actionCount;
	static Player activeTeam;
	static int aimHeight;
	static boolean aimMode;
	static int aimSide;
	static int anchorX;
	static int anchorY;
	static int catchFrames;
	static boolean animating;
	static int animFrame;
	static SpriteSheet arrowSprite;
	static int attackerKind;
	static int attackerX;
	static int attackerY;
	static Player attackingTeam;
	static int attackMode;
	static boolean autoPlay;
	static boolean autoPlayPending;
	static boolean awayHuman;
	static boolean awayKitPrimary;
	static int awayTeam;
	static int backgroundId;
	static Entity ball;
	static int ballFrameX;
	static int ballFrameY;
	static boolean ballLanded;
	static int ballPrevX;
	static int ballPrevY;
	static SpriteSheet ballSprite;
	static int bannerEnd;
	static String[] bannerLines;
	static SpriteSheet bannerSprite;
	static int bannerString;
	static boolean bannerTwoLines;
	static boolean bannerVisible;
	static int bannerY;
	static int barPenalty;
	static int barPos;
	static SpriteSheet barSprite;
	static int barTarget;
	static int baseY;
	static boolean bonusRound;
	static int bounceDamping;
	static int bounceDx;
	static int bounceDy;
	static int bounceFromX;
	static int bounceFromY;
	static int bounceHeight;
	static int bounceLength;
	static int bounceToX;
	static int bounceToY;
	static int[] bracket;
	/**
	 * Competition layout; initTournament keeps it for a type it has no case for (type 4), so it
	 * starts as the layout of type 0, whose team list type 4 shares.
	 */
	static int bracketSize = 8;
	static int camDx;
	static int camDy;
	static int camDz;
	static Entity cameraTarget;
	static int cameraX;
	static int cameraY;
	static int camStepX;
	static int camStepY;
	static int camStepZ;
	static boolean canShoot;
	static long clock;
	static int camSeedTicks;
	static int contestResult;
	static boolean continuePlay;
	static Unit controlledUnit;
	static int counter;
	static int creditsScroll;
	static int lookIndex;
	static int currentCount;
	static int landingX;
	static int landingY;
	static int cycleCount;
	static int debugMode;
	static long deltaTime;
	static int detailMode;
	static int difficulty;
	static int difficultyLevel;
	static int direction;
	static int divisor;
	static boolean sweepDown;
	static int sweepIndex;
	static int sweepMax;
	static int sweepMin;
	static int sweepTime;
	static int dragAnchor;
	static int dragDir;
	static boolean dragging;
	static int dragPos;
	static int dragSpeed;
	static int[] draws;
	static Entity enemyTeam;
	static int jumpLimit;
	static int eventTimer;
	static boolean extraToggle;
	static boolean fastForward;
	static int finalistA;
	static int finalistB;
	static boolean firstResult;
	static int fixedStep;
	static int[] fixtures;
	static int fixturesPage;
	static int fixturesScroll;
	static int focusScreenX;
	static int focusScreenY;
	static int focusX;
	static int focusY;
	static SpriteSheet[] fonts;
	static SpriteSheet frameSprite;
	static boolean freeBall;
	static int gameState;
	static int positionLimit;
	static Graphics graphics;
	static Graphics bufferGraphics;
	static int gridCol;
	static int gridIndex;
	static int gridRow;
	static int gridRows;
	static int groupCount = 4;
	static int groupCursor;
	static int groupTeams;
	static boolean hasSave;
	static int heavyCount;
	static int heightMargin;
	static int[] helpPages;
	static int hexCos;
	static int hexSin;
	static int[][] hexX;
	static int[][] hexY;
	static SpriteSheet highlightSprite;
	static int hitFrame;
	static int hitMargin;
	static int dragDistance;
	static boolean homeFirst;
	static boolean homeHuman;
	static boolean homeKitPrimary;
	static int homeTeam;
	static SpriteSheet hudAnimation;
	static int idleCounter;
	static Image tileStrip;
	static Image tileBuffer;
	static boolean inputBlocked;
	static int inputDirection;
	static boolean inputEnabled;
	static Unit interactUnit;
	static int interruptState;
	static boolean kickMeterActive;
	static int kickMeterDir;
	static int kickMeterPos;
	static SpriteSheet kickMeterSprite;
	static int kickMeterState;
	static int kickMeterTarget;
	static int keyEvent;
	static int kickTargetX;
	static int kickTargetY;
	static SpriteSheet kitSprite;
	static int knockoutRound;
	static int lastProgress;
	static Player lastTeam;
	static int lastTeamId;
	static Player lastTouchTeam;
	static int catchHeight;
	static int launchState;
	static Player leadTeam;
	static int legs = 1;
	static int listScroll;
	static int loadIndex;
	static String[] loadList;
	static int loadStep;
	static int[] loadTable;
	static boolean lockedPan;
	static int lockedX;
	static int lockedY;
	static SpriteSheet logoSprite;
	static boolean longKick;
	static int looseBallTime;
	static int[] losses;
	static int markerNumber;
	static boolean markerVisible;
	static boolean markReached;
	static int markValue;
	static int markX;
	static int markY;
	static int[] matchLabels;
	static int matchMinutes;
	static boolean matchOver;
	static int[] menuItemCounts;
	static int[] menuItems;
	static int[] menuLabels;
	static int menuPage;
	static int menuState;
	static boolean messageShown;
	static int messageTime;
	static boolean missed;
	static int moveCount;
	static boolean needsRepaint;
	static int stoppageKind;
	static int now;
	static int opponentIndex;
	static int orientation;
	static int outcome;
	static int outX;
	static int outY;
	static boolean overtime;
	static int overtimeLimit;
	static int[] pairAway;
	static int[] pairHome;
	static int ballAnimFrame;
	static int flightProgress;
	static int ballFrameDir;
	static int flightDist;
	static int ballFlip;
	static int flightRate;
	static int flightPeak;
	static int flightFromX;
	static int flightFromY;
	static int ballFrameWrap;
	static int ballFrameReset;
	static int flightMidX;
	static int flightMidY;
	static int ballAnimRow;
	static int ballFrameTick;
	static int flightSteps;
	static int ballFrameDelay;
	static int passMode;
	static int colorColumn1;
	static int colorColumn2;
	static int colorColumn3;
	static int pendingAction;
	static int pendingCue;
	static int pendingEvents;
	static int pendingRounds;
	static int panPhase;
	static int panPhaseTicks;
	static boolean pickingAway;
	static int markDepth;
	static Entity playerTeam;
	static int[] points;
	static int[] pointsAgainst;
	static int[] pointsFor;
	static int ballHeight;
	static int powerTotal;
	static int previewTeam;
	static int prevLookIndex;
	static int prevTargetSx;
	static int prevTargetSy;
	static int prevViewX;
	static int prevViewY;
	static byte[] tileMap;
	static byte[] tileFlips;
	static byte[] rawC;
	static byte[] rawD;
	static SpriteSheet tileSheet;
	static byte[] tileImageData;
	static int tileCount;
	static int curveHeight;
	static int curveX;
	static int curveY;
	static RecordStore recordStore;
	static int repaintMode;
	static boolean replayPending;
	static int requiredSkill;
	static int resetFrame;
	static boolean resetPending;
	static boolean resolved;
	static String resourcePath;
	static int resultDetail;
	static int[] results;
	static int resultType;
	static boolean resumeFlag;
	static int[] roster;
	static int[] rosterTable;
	static int roundCount;
	static int roundIndex;
	static boolean roundOver;
	static boolean ruleToggle;
	static boolean running;
	static int scale;
	static boolean scaledDrawing;
	static int[] schedule;
	static int screenChoice;
	static int screenId;
	static int goalKickChosen;
	static boolean seasonOver;
	static int seasonSetting;
	static boolean secondResult;
	static int selectedGroup;
	static int selectedOrder;
	static int selectedUnitIndex;
	static int selection;
	static int setPieceKind;
	static int[] setupLabels;
	static int shiftX;
	static int shiftY;
	static int shotSide;
	static int shownRound;
	static boolean showSummary;
	static boolean skipAllowed;
	static boolean skipProjection;
	static boolean snapped;
	static int snapTime;
	static byte[] sortedIndexes;
	static boolean specialStage;
	static int[] standing;
	static int standingsPage;
	static int standingsScroll;
	static int startGroup;
	static boolean stateInitialized;
	static int stateTimer;
	static int stepGoal;
	static int stepsDone;
	static int stepSpan;
	static int stepsTotal;
	static int[] attackLookAhead;
	static int[] openLookAhead;
	static int stoppageTicks;
	static int subState;
	static boolean suspended;
	static int swayOffset;
	static boolean swayReturning;
	static int targetLookIndex;
	static int targetSx;
	static int targetSy;
	static int targetX;
	static int targetY;
	static int teamCount = 20;
	static int teamIndex;
	static int teamMask;
	static int[] teams;
	static int textOffset;
	static boolean thirdResult;
	static int tick;
	static int timeIndex;
	static int timeLimit;
	static int[] timeOptions;
	static int lookSwitchTime;
	static int timerDuration;
	static int timerEnd;
	static boolean timerRunning;
	static int titleOffset;
	static int titleString;
	static int[] titleStringsA;
	static int[] titleStringsB;
	static int totalTime;
	static int tournamentType;
	static int turnSide;
	static int userTeam;
	static int velX;
	static int velY;
	static int viewX;
	static int viewY;
	static int[] wins;
	static int wrapHeight;
	static int ballLiftY;

	static final int SCREEN_W = 176;
	static final int SCREEN_H = 220;
	/**
	 * Frame period of the loop in milliseconds.
	 */
	static final int FRAME_TIME = 60;

	/**
	 * Key events not yet read by nextKeyEvent, oldest at keyHead.
	 */
	private static final int[] keyQueue = new int[32];
	private static int keyHead, keyCount;
	/**
	 * One bit per key code 0..21 while that key is held.
	 */
	static int keyHeld;
	private static boolean alive;

	public GameCanvas() {
		setFullScreenMode(true);
		scale = 256;
		alive = true;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (alive) {
			long start = System.currentTimeMillis();
			deltaTime = GloftRR07.paused ? 0 : start - last;
			last = start;
			clock += deltaTime;
			now = (int) clock;
			if (!GloftRR07.paused) {
				tick++;
				stateTimer++;
				try {
					updateState();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			repaint();
			serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame of the current state: the boot loads the text, fonts, sounds and tables and opens
	 * the main menu; state 5 is the front end; every other state belongs to the match.
	 */
	static final void updateState() throws Exception {
		// The pause menu may open only in a match, not while booting, in the menus or loading.
		interruptState = (gameState == 0 || gameState == 5 || gameState == 11) ? 1 : 0;
		if (gameState == 0) {
			GloftRR07.loadStrings("/0", 0, false);
			loadFonts();
			loadSounds();
			initData();
			screenId = -1;
			gameState = 5;
			stateTimer = 0;
			stateInitialized = false;
		}
		else if (gameState == 5) {
			updateFrontEnd();
		}
		else {
			updateMatchState();
		}
	}

	public final void paint(Graphics g) {
		graphics = g;
		try {
			if (gameState == 0) {
				g.setColor(0);
				g.fillRect(0, 0, SCREEN_W, SCREEN_H);
			}
			else if (gameState == 5) {
				drawFrontEnd(g);
			}
			else {
				drawMatchState(g);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		repaintMode = 0;
	}

	/**
	 * Key code of the game: 0-9 for the digits, 9 + game action for the directions and fire, 20 and
	 * 21 for the left and right soft keys, -1 for other keys.
	 */
	private final int keyIndex(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == -6) {
			return 20;
		}
		if (keyCode == -7) {
			return 21;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		}
		catch (Exception e) {
		}
		return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? 9 + action : -1;
	}

	private static final synchronized void queueKey(int code) {
		if (keyCount < keyQueue.length) {
			keyQueue[(keyHead + keyCount) % keyQueue.length] = code;
			keyCount++;
		}
	}

	protected final void keyPressed(int keyCode) {
		int k = keyIndex(keyCode);
		if (k >= 0) {
			keyHeld |= 1 << k;
			queueKey(k);
		}
	}

	protected final void keyReleased(int keyCode) {
		int k = keyIndex(keyCode);
		if (k >= 0) {
			keyHeld &= ~(1 << k);
			queueKey(k + 22);
		}
	}

	/**
	 * Moves the oldest key event into keyEvent; false when none is waiting.
	 */
	static final synchronized boolean nextKeyEvent() {
		if (keyCount == 0) {
			return false;
		}
		keyEvent = keyQueue[keyHead];
		keyHead = (keyHead + 1) % keyQueue.length;
		keyCount--;
		return true;
	}

	/**
	 * True while fire or 5 is held.
	 */
	static final boolean isFirePressed() {
		return (keyHeld & (1 << 5 | 1 << 17)) != 0;
	}

	protected final void hideNotify() {
		GloftRR07.pauseGame();
	}

	protected final void showNotify() {
		GloftRR07.restoreSoundState();
	}

	final void pauseGame() {
		GloftRR07.pauseGame();
	}

	final void resumeGame() {
		GloftRR07.restoreSoundState();
	}

	final void exitGame() {
		alive = false;
		GloftRR07.stopAllSounds();
	}

	static final void refreshScreen() {
		needsRepaint = true;
		if (GloftRR07.gameEngine != null) {
			GloftRR07.gameEngine.repaint();
		}
	}

	/**
	 * Runs the current state's set-up again on the next frame, from its first frame.
	 */
	static final void restartState() {
		stateInitialized = false;
		stateTimer = 0;
		needsRepaint = true;
	}

	static final void showPauseMenu() {
		openMenuPage(-1, -1, 0);
	}

	/**
	 * Bytes of the pack that loadResource opened (u16 entry count n, n + 1 little-endian u32
	 * offsets into the data area, then the data), and the read position of readInt and read.
	 */
	static byte[] packData;
	static int packPos;

	/**
	 * Opens the pack at classpath path name and makes it the one the readers below use. name is
	 * kept as the very string passed, since SpriteSheet compares resourcePath with "/4".
	 */
	static final void loadResource(String name) throws Exception {
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk, 0, chunk.length)) > 0) {
			out.write(chunk, 0, n);
		}
		in.close();
		packData = out.toByteArray();
		packPos = 0;
		resourcePath = name;
	}

	/**
	 * Moves the read position to the start of entry entry. open(n) is the end of the last entry.
	 */
	static final void open(int entry) throws Exception {
		int count = (packData[0] & 255) | (packData[1] & 255) << 8;
		packPos = 2 + 4 * entry;
		int offset = readInt();
		packPos = 2 + 4 * (count + 1) + offset;
	}

	/**
	 * Next 4 bytes, little-endian.
	 */
	static final int readInt() throws Exception {
		int value = (packData[packPos] & 255) | (packData[packPos + 1] & 255) << 8 | (packData[packPos + 2] & 255) << 16 | (packData[packPos + 3] & 255) << 24;
		packPos += 4;
		return value;
	}

	static final void read(byte[] buffer, int offset, int length) throws Exception {
		System.arraycopy(packData, packPos, buffer, offset, length);
		packPos += length;
	}

	/**
	 * A copy of the whole entry entry: its length is where the next entry starts.
	 */
	static final byte[] readFile(int entry) throws Exception {
		open(entry + 1);
		int end = packPos;
		open(entry);
		byte[] data = new byte[end - packPos];
		read(data, 0, data.length);
		return data;
	}

	/**
	 * Ends a loading batch: the pack's bytes are dropped; resourcePath stays.
	 */
	static final void releaseResources() {
		packData = null;
		packPos = 0;
	}

	static final SpriteSheet loadSprite(int entry) throws Exception {
		SpriteSheet sprite = new SpriteSheet();
		sprite.load(readFile(entry), 0);
		return sprite;
	}

	/**
	 * file and line only trace the caller.
	 */
	static final SpriteSheet loadSprite(int entry, String file, int line) throws Exception {
		return loadSprite(entry);
	}

	/**
	 * The four fonts of pack "/1": font i is the sprite in entry 2i and its 256-byte character
	 * map (character code to frame) in entry 2i + 1.
	 */
	static final void loadFonts() throws Exception {
		loadResource("/1");
		fonts = new SpriteSheet[4];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = loadSprite(2 * i);
			fonts[i].charMap = readFile(2 * i + 1);
		}
		releaseResources();
	}

	/**
	 * Clip i of pack "/3" goes to sound slot i.
	 */
	static final void loadSounds() throws Exception {
		loadResource("/3");
		for (int i = 0; i < GloftRR07.sounds.length; i++) {
			GloftRR07.loadSound(i, null, i);
		}
		releaseResources();
	}

	/**
	 * The front-end sprites and the ball, from pack "/2".
	 */
	static final void loadImages() throws Exception {
		loadResource("/2");
		bannerSprite = loadSprite(0);
		logoSprite = loadSprite(1);
		barSprite = loadSprite(2);
		highlightSprite = loadSprite(3);
		kitSprite = loadSprite(4);
		frameSprite = loadSprite(5);
		arrowSprite = loadSprite(6);
		ballSprite = loadSprite(7);
		releaseResources();
	}

	/**
	 * Builds the images of the pitch tile sprite (palette 0) and returns how many tiles it has.
	 */
	static final int decodeTiles(SpriteSheet tileSprite) {
		tileSprite.buildImages(0, 0, -1, -1);
		return tileSprite.imageCount;
	}

	/**
	 * Background layers 0..3: true while a layer has to be drawn in full (after a load).
	 */
	static boolean[] layerPending = new boolean[4];

	static final void setLayerPending(int layer, boolean pending) {
		layerPending[layer] = pending;
	}

	static final String getString(int id) {
		return GloftRR07.readString(id);
	}

	/**
	 * User options, one bit each: 0 sound, 1 banner text, 6 competition match. Sound and banner
	 * text start on.
	 */
	static int options = 3;

	static final boolean isOptionEnabled(int option) {
		return (options & 1 << option) != 0;
	}

	static final void setOption(int option, boolean on) {
		if (on) {
			options |= 1 << option;
		}
		else {
			options &= ~(1 << option);
		}
	}

	static final void stopSounds() {
		GloftRR07.stopAllSounds();
	}

	/**
	 * Options screen rows as (text id, type) pairs; type 1 is an on/off toggle.
	 */
	static int[] optionLabels;
	/**
	 * One row per team (73): skills 1-10, the six hexagon ratings (teamRating fields 10-15), the
	 * kit rows of components 0-7 (0, 1, 3 primary; 4, 5, 7 alternate; rows of the "/4" palettes)
	 * and the row of attributeOf field 13.
	 */
	static byte[][] teamTable;
	/**
	 * attributeOf fields 11 and 12 by position 0-14 (weight in kg, fitness).
	 */
	static int[] weights, fitness;
	/**
	 * Team id of match side 0 and side 1, and the form 0-4 of each roster entry (20 * side +
	 * position), set by setSides.
	 */
	static int[] sideTeams = new int[2];
	static int[] forms = new int[40];

	/**
	 * Fills the text-id tables and the team data; the boot runs it before the menu.
	 */
	static final void initData() {
		titleStringsA = new int[] { 380, 381, 382, 383, 384 };
		titleStringsB = new int[] { 385, 386, 387, 388, 389, 390 };
		// Team t's name is text 300 + t; the team grid wraps previewTeam by this length.
		setupLabels = new int[73];
		for (int i = 0; i < setupLabels.length; i++) {
			setupLabels[i] = 300 + i;
		}
		matchLabels = new int[] { 415, 416, 417 };
		optionLabels = new int[] { 410, 1, 411, 1 };
		// Title and body text per page.
		helpPages = new int[] { 400, 401, 402, 403, 404, 405, 406, 407, 408, 409 };
		timeOptions = new int[] { 2, 5, 10, 20, 40 };
		// In-match menu: root rows as item ids (0 resume, 1 options, 2 help, 6 restart, 3 quit to
		// title, 4 exit), and rows per page (0 root, then pages 1-6).
		menuItems = new int[] { 0, 1, 2, 6, 3, 4 };
		menuItemCounts = new int[] { 6, 2, 5, 2, 2, 0, 2 };
		// The pitch: pack "/6", entries 0-5.
		loadList = new String[] { "/6" };
		loadTable = new int[] { 0, 0 };
		weights = new int[] { 118, 106, 118, 116, 116, 104, 104, 110, 82, 86, 96, 96, 90, 90, 92 };
		fitness = new int[] { 92, 96, 92, 96, 96, 104, 104, 100, 110, 104, 104, 104, 110, 110, 106 };
		teamTable = new byte[][] {
			{ 78, 73, 80, 82, 89, 72, 75, 83, 89, 73, 69, 82, 90, 73, 71, 71, 0, 3, 3, 0, 3, 7, 7, 3, 3 },
			{ 48, 65, 50, 54, 65, 60, 51, 54, 53, 57, 66, 46, 62, 61, 65, 53, 1, 3, 3, 1, 4, 0, 0, 4, 3 },
			{ 66, 74, 74, 72, 83, 72, 72, 68, 66, 83, 68, 73, 64, 72, 64, 82, 2, 3, 3, 2, 5, 1, 1, 5, 3 },
			{ 62, 61, 64, 69, 51, 63, 62, 59, 65, 64, 66, 59, 67, 51, 58, 62, 3, 4, 4, 3, 6, 2, 2, 6, 4 },
			{ 62, 63, 54, 66, 65, 66, 70, 62, 57, 61, 59, 53, 52, 61, 67, 62, 4, 3, 3, 4, 7, 3, 3, 7, 3 },
			{ 55, 62, 52, 64, 51, 65, 62, 65, 50, 51, 58, 45, 43, 57, 52, 44, 5, 3, 3, 5, 0, 4, 4, 0, 3 },
			{ 53, 65, 50, 53, 55, 58, 63, 66, 58, 59, 55, 64, 53, 49, 65, 54, 6, 3, 3, 6, 1, 5, 5, 1, 3 },
			{ 95, 76, 80, 82, 77, 83, 89, 79, 77, 93, 87, 84, 76, 80, 78, 80, 7, 3, 3, 7, 2, 6, 6, 2, 3 },
			{ 78, 71, 60, 66, 79, 59, 63, 79, 63, 74, 56, 79, 74, 77, 70, 69, 0, 4, 4, 0, 4, 0, 0, 4, 4 },
			{ 81, 78, 72, 82, 76, 79, 81, 82, 63, 65, 62, 79, 71, 68, 67, 68, 1, 4, 4, 1, 5, 1, 1, 5, 4 },
			{ 93, 86, 81, 73, 86, 83, 75, 83, 78, 84, 90, 74, 73, 82, 74, 92, 2, 4, 4, 2, 6, 2, 2, 6, 4 },
			{ 72, 69, 79, 82, 85, 77, 74, 74, 85, 83, 73, 72, 67, 63, 67, 82, 3, 4, 4, 3, 7, 3, 3, 7, 4 },
			{ 58, 58, 51, 65, 48, 53, 59, 48, 51, 51, 42, 42, 64, 47, 53, 58, 4, 5, 5, 4, 0, 4, 4, 0, 5 },
			{ 91, 92, 92, 77, 83, 76, 75, 85, 89, 73, 72, 82, 71, 87, 82, 93, 5, 4, 4, 5, 1, 5, 5, 1, 4 },
			{ 71, 70, 70, 79, 85, 75, 87, 77, 77, 78, 69, 63, 68, 72, 83, 73, 6, 4, 4, 6, 2, 6, 6, 2, 4 },
			{ 77, 75, 91, 89, 80, 78, 78, 79, 93, 86, 76, 71, 90, 78, 85, 83, 7, 4, 4, 7, 3, 7, 7, 3, 4 },
			{ 72, 84, 75, 86, 74, 74, 85, 77, 74, 89, 75, 83, 73, 77, 70, 80, 0, 5, 5, 0, 5, 1, 1, 5, 5 },
			{ 93, 74, 80, 77, 81, 83, 85, 77, 76, 90, 90, 78, 91, 70, 76, 80, 1, 5, 5, 1, 6, 2, 2, 6, 5 },
			{ 58, 55, 67, 64, 68, 69, 68, 53, 54, 58, 69, 55, 64, 58, 58, 67, 2, 5, 5, 2, 7, 3, 3, 7, 5 },
			{ 75, 84, 78, 83, 82, 72, 69, 83, 79, 82, 63, 69, 75, 68, 65, 69, 3, 5, 5, 3, 0, 4, 4, 0, 5 },
			{ 62, 57, 61, 62, 72, 69, 58, 69, 59, 59, 62, 58, 71, 53, 71, 62, 4, 5, 5, 4, 1, 5, 5, 1, 5 },
			{ 82, 74, 79, 78, 76, 75, 74, 82, 80, 84, 92, 69, 92, 93, 87, 83, 5, 6, 6, 5, 2, 6, 6, 2, 6 },
			{ 79, 72, 73, 69, 67, 85, 77, 70, 65, 74, 68, 80, 69, 71, 67, 77, 6, 5, 5, 6, 3, 7, 7, 3, 5 },
			{ 84, 74, 89, 75, 89, 75, 76, 86, 74, 73, 85, 72, 69, 68, 65, 80, 7, 5, 5, 7, 4, 0, 0, 4, 5 },
			{ 59, 78, 79, 66, 64, 59, 71, 76, 70, 76, 70, 62, 59, 77, 68, 77, 0, 6, 6, 0, 6, 2, 2, 6, 6 },
			{ 74, 83, 83, 92, 73, 83, 88, 86, 85, 76, 82, 87, 81, 92, 79, 89, 1, 6, 6, 1, 7, 3, 3, 7, 6 },
			{ 54, 53, 62, 56, 63, 52, 62, 58, 63, 62, 53, 60, 61, 58, 54, 46, 2, 6, 6, 2, 0, 4, 4, 0, 6 },
			{ 73, 84, 89, 86, 78, 81, 82, 85, 82, 79, 82, 68, 78, 74, 69, 73, 3, 6, 6, 3, 1, 5, 5, 1, 6 },
			{ 91, 88, 90, 72, 74, 82, 72, 72, 84, 79, 79, 74, 90, 73, 85, 82, 4, 6, 6, 4, 2, 6, 6, 2, 6 },
			{ 72, 72, 68, 70, 74, 58, 64, 64, 69, 75, 50, 72, 50, 59, 67, 52, 5, 6, 6, 5, 3, 7, 7, 3, 6 },
			{ 62, 59, 47, 47, 50, 54, 58, 51, 56, 58, 64, 49, 56, 61, 65, 64, 6, 7, 7, 6, 4, 0, 0, 4, 7 },
			{ 54, 55, 54, 56, 66, 62, 58, 55, 59, 49, 57, 51, 47, 61, 65, 46, 7, 6, 6, 7, 5, 1, 1, 5, 6 },
			{ 54, 63, 62, 63, 69, 65, 65, 56, 54, 64, 57, 67, 55, 68, 69, 63, 0, 7, 7, 0, 7, 3, 3, 7, 7 },
			{ 77, 72, 79, 60, 68, 64, 79, 60, 76, 75, 71, 54, 68, 59, 63, 57, 1, 7, 7, 1, 0, 4, 4, 0, 7 },
			{ 71, 74, 73, 76, 73, 72, 84, 84, 72, 72, 67, 76, 74, 68, 79, 78, 2, 7, 7, 2, 1, 5, 5, 1, 7 },
			{ 87, 89, 92, 77, 77, 89, 87, 89, 75, 76, 73, 80, 74, 87, 81, 87, 3, 7, 7, 3, 2, 6, 6, 2, 7 },
			{ 86, 86, 84, 88, 76, 76, 90, 80, 92, 93, 84, 85, 86, 89, 72, 80, 4, 7, 7, 4, 3, 7, 7, 3, 7 },
			{ 77, 85, 67, 87, 67, 69, 86, 85, 83, 75, 73, 63, 75, 78, 80, 72, 5, 7, 7, 5, 4, 0, 0, 4, 7 },
			{ 91, 80, 82, 83, 86, 76, 75, 83, 87, 75, 87, 70, 83, 70, 75, 86, 6, 7, 7, 6, 5, 1, 1, 5, 7 },
			{ 67, 69, 87, 71, 73, 76, 69, 84, 75, 73, 64, 75, 69, 78, 82, 77, 7, 0, 0, 7, 6, 2, 2, 6, 0 },
			{ 75, 77, 66, 77, 73, 82, 78, 82, 70, 65, 81, 71, 80, 62, 85, 66, 0, 1, 1, 0, 1, 5, 5, 1, 1 },
			{ 89, 86, 78, 72, 88, 74, 79, 72, 88, 72, 76, 72, 65, 70, 69, 73, 1, 0, 0, 1, 2, 6, 6, 2, 0 },
			{ 64, 56, 47, 63, 56, 63, 55, 47, 53, 49, 61, 61, 43, 53, 57, 50, 2, 0, 0, 2, 3, 7, 7, 3, 0 },
			{ 92, 85, 86, 87, 85, 87, 87, 81, 74, 92, 70, 74, 89, 81, 84, 86, 3, 0, 0, 3, 4, 0, 0, 4, 0 },
			{ 90, 92, 73, 87, 89, 82, 72, 80, 90, 81, 90, 70, 78, 68, 67, 69, 4, 0, 0, 4, 5, 1, 1, 5, 0 },
			{ 52, 71, 55, 56, 59, 66, 60, 69, 67, 66, 59, 47, 56, 53, 54, 48, 5, 0, 0, 5, 6, 2, 2, 6, 0 },
			{ 82, 72, 74, 75, 76, 86, 87, 81, 92, 92, 72, 86, 92, 92, 82, 76, 6, 0, 0, 6, 7, 3, 3, 7, 0 },
			{ 78, 72, 74, 71, 70, 80, 69, 81, 74, 85, 64, 69, 77, 67, 80, 83, 7, 0, 0, 7, 0, 4, 4, 0, 0 },
			{ 76, 72, 70, 70, 78, 77, 74, 81, 66, 79, 72, 69, 70, 66, 79, 69, 0, 1, 1, 0, 1, 5, 5, 1, 1 },
			{ 74, 65, 74, 55, 58, 62, 68, 64, 70, 74, 73, 66, 61, 73, 73, 52, 1, 2, 2, 1, 2, 6, 6, 2, 2 },
			{ 67, 76, 79, 79, 77, 80, 70, 77, 83, 83, 76, 81, 64, 64, 65, 77, 2, 1, 1, 2, 3, 7, 7, 3, 1 },
			{ 55, 72, 65, 75, 69, 58, 72, 61, 63, 65, 57, 51, 70, 53, 68, 53, 3, 1, 1, 3, 4, 0, 0, 4, 1 },
			{ 85, 69, 75, 65, 67, 79, 68, 75, 76, 81, 68, 64, 62, 64, 79, 81, 4, 1, 1, 4, 5, 1, 1, 5, 1 },
			{ 69, 74, 67, 79, 78, 81, 72, 77, 84, 75, 83, 63, 78, 63, 72, 75, 5, 1, 1, 5, 6, 2, 2, 6, 1 },
			{ 64, 73, 70, 71, 64, 78, 67, 59, 66, 73, 60, 77, 68, 70, 61, 59, 6, 1, 1, 6, 7, 3, 3, 7, 1 },
			{ 61, 51, 62, 58, 68, 62, 68, 67, 65, 63, 56, 61, 47, 60, 62, 55, 7, 1, 1, 7, 0, 4, 4, 0, 1 },
			{ 85, 76, 70, 77, 75, 82, 70, 73, 84, 83, 86, 70, 74, 77, 72, 83, 0, 2, 2, 0, 2, 6, 6, 2, 2 },
			{ 89, 80, 88, 76, 93, 90, 81, 79, 93, 82, 95, 85, 81, 73, 83, 93, 1, 2, 2, 1, 3, 7, 7, 3, 2 },
			{ 78, 75, 61, 66, 69, 70, 62, 68, 68, 64, 73, 76, 60, 59, 59, 72, 2, 3, 3, 2, 4, 0, 0, 4, 3 },
			{ 62, 66, 57, 60, 55, 60, 72, 61, 61, 55, 75, 58, 54, 74, 54, 65, 3, 2, 2, 3, 5, 1, 1, 5, 2 },
			{ 60, 66, 58, 63, 52, 62, 55, 53, 61, 61, 54, 42, 52, 45, 60, 43, 4, 2, 2, 4, 6, 2, 2, 6, 2 },
			{ 95, 91, 86, 89, 90, 95, 89, 88, 86, 92, 80, 90, 84, 76, 92, 72, 5, 2, 2, 5, 7, 3, 3, 7, 2 },
			{ 69, 57, 54, 63, 53, 68, 52, 62, 51, 54, 50, 70, 47, 59, 55, 60, 6, 2, 2, 6, 0, 4, 4, 0, 2 },
			{ 82, 74, 86, 83, 86, 68, 74, 76, 69, 86, 73, 74, 87, 82, 82, 75, 7, 2, 2, 7, 1, 5, 5, 1, 2 },
			{ 54, 63, 70, 55, 58, 67, 56, 60, 61, 60, 55, 55, 62, 49, 63, 51, 0, 3, 3, 0, 3, 7, 7, 3, 3 },
			{ 91, 89, 84, 73, 76, 82, 87, 90, 76, 82, 81, 82, 83, 70, 68, 69, 1, 3, 3, 1, 4, 0, 0, 4, 3 },
			{ 70, 69, 61, 63, 65, 66, 62, 56, 59, 67, 62, 64, 48, 67, 70, 63, 2, 3, 3, 2, 5, 1, 1, 5, 3 },
			{ 60, 69, 64, 65, 67, 61, 65, 59, 64, 66, 54, 66, 56, 62, 78, 75, 3, 4, 4, 3, 6, 2, 2, 6, 4 },
			{ 78, 70, 73, 81, 86, 89, 70, 72, 81, 83, 73, 64, 76, 85, 82, 83, 4, 3, 3, 4, 7, 3, 3, 7, 3 },
			{ 70, 89, 82, 70, 87, 89, 74, 77, 85, 79, 79, 81, 64, 81, 87, 72, 5, 3, 3, 5, 0, 4, 4, 0, 3 },
			{ 46, 47, 60, 54, 58, 50, 58, 46, 59, 63, 59, 59, 44, 54, 55, 41, 6, 3, 3, 6, 1, 5, 5, 1, 3 },
			{ 58, 50, 61, 55, 62, 68, 51, 58, 57, 62, 63, 53, 63, 43, 44, 51, 7, 3, 3, 7, 2, 6, 6, 2, 3 },
			{ 69, 67, 67, 68, 66, 58, 72, 63, 68, 67, 70, 58, 68, 66, 66, 60, 0, 4, 4, 0, 4, 0, 0, 4, 4 },
		};
	}

	/**
	 * Puts team ids home and away on match sides 0 and 1 (startMatch calls it) and draws each
	 * player's form.
	 */
	static final void setSides(int home, int away) {
		sideTeams[0] = home;
		sideTeams[1] = away;
		for (int i = 0; i < forms.length; i++) {
			forms[i] = randomRange(0, 4);
		}
	}

	/**
	 * Field 1-10 skill of the side's team, 11 weight and 12 fitness of the position, 13 the kit
	 * row. entry = 20 * side + position.
	 */
	static final int attributeOf(int entry, int field) {
		byte[] team = teamTable[sideTeams[entry / 20]];
		switch (field) {
			case 11:
				return weights[entry % 20];
			case 12:
				return fitness[entry % 20];
			case 13:
				return team[24];
			default:
				return team[field - 1];
		}
	}

	static final int formOf(int entry) {
		return forms[entry];
	}

	static final int variantRow(int teamSlot, int component) {
		return teamTable[sideTeams[teamSlot]][16 + component];
	}

	/**
	 * Hexagon ratings of a team, fields 10-15.
	 */
	static final int teamRating(int team, int field) {
		return teamTable[team][field];
	}

	/**
	 * Skills 1-6 of a team's players.
	 */
	static final int teamSkill(int team, int field) {
		return teamTable[team][field - 1];
	}

	/**
	 * The one generator behind every random roll.
	 */
	static final Random random = new Random();

	/**
	 * Uniform random integer in [min, max], both ends included.
	 */
	static final int randomRange(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	/**
	 * Not a roll: the value between easyValue (level 0) and hardValue (level 4) for the difficulty
	 * of the match.
	 */
	static final int byDifficulty(int easyValue, int hardValue) {
		return easyValue + (hardValue - easyValue) * difficultyLevel / 4;
	}

	static final boolean coinFlip() {
		return randomRange(0, 1) == 1;
	}

	/**
	 * True with probability percent/100.
	 */
	static final boolean rollPercent(int percent) {
		return randomRange(0, 99) < percent;
	}

	/**
	 * True with probability chance/1000.
	 */
	static final boolean checkRoll(int chance) {
		return randomRange(0, 999) < chance;
	}

	/**
	 * 8.8 fixed point.
	 */
	static final int toFixed(int v) {
		return v << 8;
	}

	static final int fromFixed(int v) {
		return v >> 8;
	}

	static final int absValue(int v) {
		return v < 0 ? -v : v;
	}

	/**
	 * Length of (dx, dy), the integer square root of dx*dx + dy*dy.
	 */
	static final int distance(int dx, int dy) {
		long n = (long) dx * dx + (long) dy * dy;
		if (n == 0) {
			return 0;
		}
		long r = (long) absValue(dx) + absValue(dy);
		long s;
		while ((s = (r + n / r) >> 1) < r) {
			r = s;
		}
		return (int) r;
	}

	static final int distanceBetween(Entity a, Entity b) {
		// Unit.chooseBehavior measures to closestAlly before it tests it for null.
		if (b == null) {
			return 0;
		}
		return distance(a.posX - b.posX, a.posY - b.posY);
	}

	/**
	 * Nearest of the 8 directions: 0 = +x, counter-clockwise with y pointing down (2 = -y, 4 = -x,
	 * 6 = +y). 106/256 is tan(22.5 degrees).
	 */
	static final int directionOf(int dx, int dy) {
		int ax = absValue(dx);
		int ay = absValue(dy);
		if (ay * 256 <= ax * 106) {
			return dx >= 0 ? 0 : 4;
		}
		if (ax * 256 <= ay * 106) {
			return dy < 0 ? 2 : 6;
		}
		if (dx > 0) {
			return dy < 0 ? 1 : 7;
		}
		return dy < 0 ? 3 : 5;
	}

	static final int directionBetween(Entity from, Entity to) {
		return directionOf(to.posX - from.posX, to.posY - from.posY);
	}

	/**
	 * The vector from (fromX, fromY) towards (toX, toY) with the given length, in outX/outY.
	 */
	static final void stepToward(int fromX, int fromY, int toX, int toY, int length) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int d = distance(dx, dy);
		if (d == 0) {
			outX = 0;
			outY = 0;
			return;
		}
		outX = (int) ((long) dx * length / d);
		outY = (int) ((long) dy * length / d);
	}

	/**
	 * The velocity of the given speed along a direction 0..7, in outX/outY.
	 */
	static final void computeVelocity(int direction, int speed) {
		outX = dirX(direction) * speed >> 8;
		outY = dirY(direction) * speed >> 8;
	}

	/**
	 * 8.8 unit vector of a direction 0..7, x part.
	 */
	static final int dirX(int direction) {
		switch (direction) {
			case 0:
				return 256;
			case 1:
			case 7:
				return 181;
			case 3:
			case 5:
				return -181;
			case 4:
				return -256;
			default:
				return 0;
		}
	}

	/**
	 * y part, y pointing down: the x part of the direction a quarter turn further.
	 */
	static final int dirY(int direction) {
		return dirX(direction + 2 & 7);
	}

	/**
	 * 8.8 sine of an angle in 1/256 radian (804 is half a turn, 1608 a full one), by Bhaskara's
	 * formula.
	 */
	static final int sin(int angle) {
		angle %= 1608;
		if (angle < 0) {
			angle += 1608;
		}
		if (angle >= 804) {
			return -sin(angle - 804);
		}
		int p = angle * (804 - angle);
		return (p << 12) / (3232080 - (p << 2));
	}

	static final int cos(int angle) {
		return sin(angle + 402);
	}

	/**
	 * Point of the quadratic curve from (x0, y0, h0) to (x2, y2, h2) pulled by (x1, y1, h1), at t
	 * out of 64, in curveX/curveY/curveHeight. t past 64 carries on along the curve.
	 */
	static final void interpolateArc(int x0, int y0, int h0, int x1, int y1, int h1, int x2, int y2, int h2, int t) {
		curveX = x0 + ((x1 - x0) * t >> 5) + ((x0 - 2 * x1 + x2) * t * t >> 12);
		curveY = y0 + ((y1 - y0) * t >> 5) + ((y0 - 2 * y1 + y2) * t * t >> 12);
		curveHeight = h0 + ((h1 - h0) * t >> 5) + ((h0 - 2 * h1 + h2) * t * t >> 12);
	}

	/**
	 * The arc parameter (out of 64) for an 8.8 fraction of the flight.
	 */
	static final int flightTime(int fraction) {
		return fraction >> 8;
	}

	static final boolean withinRange(int a, int b, int tolerance) {
		return absValue(a - b) <= tolerance;
	}

	static final boolean sameSign(int a, int b) {
		return (a ^ b) >= 0;
	}

	/**
	 * The opposite facing, for running backwards.
	 */
	static final int mirrorFacing(int direction) {
		return direction + 4 & 7;
	}

	/**
	 * Animation and flip flag for an action group of 5 (row 0 faces direction 3, row 4 direction 7;
	 * directions 4..6 flip rows 1..3), in outX/outY.
	 */
	static final void resolveAnimation(int baseAction, int direction) {
		outX = baseAction + (direction < 4 ? 3 - direction : direction == 7 ? 4 : direction - 3);
		outY = direction >= 4 && direction <= 6 ? 1 : 0;
	}

	/**
	 * World to screen, in 8.8 pixels in outX/outY. The pitch lies diagonally: world +x goes down
	 * right, world +y down left, so direction 3 points up the screen and 7 down it; x is 3 times
	 * the scale of y, the pitch spanning x -2108..-212 and y 82..714 pixels.
	 */
	static final void project(int worldX, int worldY) {
		outX = (worldX - worldY) * 3;
		outY = worldX + worldY;
	}

	/**
	 * A 0..100 rating as rings 0..9 of the hexagon chart.
	 */
	static final int statToRadius(int rating) {
		return rating * 9 / 100;
	}

	/**
	 * Distance along y to the line the team attacks (side 2 plays towards y 50645).
	 */
	static final int distanceToGoal(int y, Player team) {
		if (team.side == 2) {
			return y - 50645;
		}
		return 150229 - y;
	}

	/**
	 * Distance across the pitch from the posts (x 1451).
	 */
	static final int distanceFromPosts(int x) {
		return absValue(x - 1451);
	}

	/**
	 * The direction a defender steps up in: the side's own direction of play, towards the ball.
	 */
	static final int advanceDirection(int side) {
		return side;
	}

	/**
	 * Text ids of the main list rows. Row i opens front-end screen i, and the same id is that
	 * screen's title.
	 */
	static final int[] screenTitles = { 420, 421, 422, 423, 424, 425, 426 };
	/**
	 * Front-end action sequences for handleMenuAction: the friendly, a competition, and a
	 * competition with a saved season (which starts at the continue/new prompt). START_ACTION ends
	 * each one and leaves the front end for the match.
	 */
	static final int[] friendlyActions = { 1, 4, 5, 6 };
	static final int[] competitionActions = { 1, 3, 4, 5, 6 };
	static final int[] savedSeasonActions = { 0, 1, 3, 4, 5, 6 };
	static final int START_ACTION = 6;
	/**
	 * Background colours of the action screens, for backgroundId 0x50 (team grid), 0x51 (human/CPU)
	 * and 0x52 (match settings).
	 */
	static final int[] backgroundColors = { 0x1e5a1e, 0x1a3c6e, 0x2c2c5a };
	/**
	 * Stripe colours of the team flags, picked by team id.
	 */
	static final int[] flagColors = { 0xd02020, 0x2040d0, 0x20a040, 0xe0c020, 0xf0f0f0, 0x202020, 0x8030a0, 0xe07010 };
	/**
	 * Soft-key label text ids, -1 = no label.
	 */
	static int softKeyLeft = -1, softKeyRight = -1;
	/**
	 * Text id shown by the scrolling hint and its current x.
	 */
	static int hintText = -1, hintX;
	/**
	 * Set once the first front-end set-up has run.
	 */
	private static boolean frontEndReady;

	/**
	 * One front-end frame: the state's set-up once, then the keys of the open screen. A list screen
	 * (pendingAction -1) goes to handleMenuInput; an action screen to its own handler. When the
	 * settings are confirmed the sequence reaches START_ACTION and the match starts loading.
	 */
	static final void updateFrontEnd() throws Exception {
		if (!stateInitialized) {
			hexX = new int[3][6];
			hexY = new int[3][6];
			hexCos = 222;
			hexSin = 128;
			if (!frontEndReady) {
				frontEndReady = true;
				loadImages();
				awayTeam = 1;
				homeFirst = true;
				openScreen(-1);
			}
			else if (pendingAction == START_ACTION) {
				// Back from a match that recorded nothing (a friendly or an abandoned one).
				setOption(6, false);
				openScreen(screenId);
			}
			needsRepaint = true;
			animating = true;
			stateInitialized = true;
		}
		switch (pendingAction) {
			case 0:
			case 8:
			case 9:
				handleActionInput();
				break;
			case 1:
				GameHelpers.handleGridInput();
				break;
			case 3:
				GameHelpers.handleSelection();
				break;
			case 4:
				GameHelpers.handleTeamInput();
				break;
			case 5:
				GameHelpers.handleSettingsInput();
				break;
			default:
				// A confirm on the main list only stores the row in screenChoice.
				boolean mainList = screenId == -1;
				if (mainList) {
					screenChoice = -1;
				}
				GameHelpers.handleMenuInput();
				if (mainList && screenChoice != -1) {
					openScreen(screenChoice);
				}
				break;
		}
		// The sides were set up by startMatch on the team grid or the overview; the match loads now.
		if (pendingAction == START_ACTION) {
			changeState(false, 11);
		}
	}

	/**
	 * Keys of the action screens without a GameHelpers handler: 0 continue/new, 8 season over and
	 * 9 the new-competition dialog (row 0 yes, row 1 no).
	 */
	static final void handleActionInput() throws Exception {
		while (nextKeyEvent()) {
			switch (keyEvent) {
				case 0x02:
				case 0x0a:
				case 0x08:
				case 0x0f:
					if (pendingAction != 8) {
						selection = 1 - selection;
						needsRepaint = true;
					}
					continue;
				case 0x14:
				case 0x1b:
				case 0x27:
					if (pendingAction == 8) {
						continue;
					}
					if (GloftRR07.playSound(0, 2)) {
						Thread.sleep(500);
					}
					if (pendingAction == 0 && selection == 0) {
						if (resumeSeason()) {
							pendingAction = 3;
							GameHelpers.handleMenuAction(3);
							selectedGroup = findPlayerGroup();
						}
						else {
							pendingAction = 1;
							GameHelpers.handleMenuAction(1);
						}
					}
					else if (pendingAction == 0) {
						pendingAction = 9;
						GameHelpers.handleMenuAction(9);
					}
					else if (selection == 0) {
						pendingAction = 1;
						GameHelpers.handleMenuAction(1);
					}
					else {
						pendingAction = 0;
						GameHelpers.handleMenuAction(0);
					}
					needsRepaint = true;
					return;
				case 0x15:
					if (pendingAction == 9) {
						pendingAction = 0;
						GameHelpers.handleMenuAction(0);
					}
					else if (pendingAction == 0) {
						GameHelpers.handleMenuAction(previousScreenAction());
					}
					else {
						openScreen(screenId);
					}
					needsRepaint = true;
					return;
				default:
					continue;
			}
		}
	}

	/**
	 * Draws the front end: the open action screen, or the list screen through
	 * GameHelpers.drawScreen (the main list is drawn here), then the soft-key labels.
	 */
	static final void drawFrontEnd(Graphics g) throws Exception {
		graphics = g;
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		switch (pendingAction) {
			case 0:
			case 8:
			case 9:
				drawActionScreen();
				break;
			case 1:
				drawTeamGrid();
				break;
			case 3:
				drawOverview();
				break;
			case 4:
				// The figures animate every frame, so the whole screen is redrawn every frame.
				needsRepaint = true;
				drawBackground();
				GameHelpers.drawTeamSelect();
				break;
			case 5:
				if (needsRepaint) {
					drawBackground();
				}
				GameHelpers.drawSettingsList();
				break;
			default:
				if (screenId == -1) {
					drawMainList();
				}
				else {
					// The credits scroll every frame over a cleared screen.
					if (screenId == 5) {
						needsRepaint = true;
					}
					GameHelpers.drawScreen();
				}
				break;
		}
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(0xd0d0d0);
		graphics.fillRect(0, SCREEN_H - 12, SCREEN_W, 12);
		if (softKeyLeft != -1) {
			fonts[0].drawText(graphics, getString(softKeyLeft), 2, SCREEN_H - 6, 6, 2);
		}
		if (softKeyRight != -1) {
			fonts[0].drawText(graphics, getString(softKeyRight), SCREEN_W - 2, SCREEN_H - 6, 10, 2);
		}
	}

	/**
	 * Background of the action screens (colour by backgroundId, white for -1) with the title.
	 */
	static final void drawBackground() {
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(backgroundId == -1 ? 0xffffff : backgroundColors[backgroundId - 0x50]);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		drawTitle(titleString, -1);
	}

	/**
	 * The main list (screenId -1): 16-pixel rows from y 52, moved by listScroll.
	 */
	static final void drawMainList() {
		if (!needsRepaint) {
			return;
		}
		drawBackground();
		graphics.setClip(0, 52, SCREEN_W, 204 - 52);
		for (int i = 0; i < screenTitles.length; i++) {
			int y = 52 + 16 * i + listScroll;
			if (i == selection) {
				graphics.setColor(1075424);
				graphics.fillRect(0, y + 1, SCREEN_W, 14);
			}
			fonts[i == selection ? 2 : 1].drawText(graphics, getString(screenTitles[i]), SCREEN_W >> 1, y + 8, 3, 2);
		}
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		needsRepaint = false;
	}

	/**
	 * Two choice rows 20 pixels apart from y, the selected one highlighted.
	 */
	static final void drawChoiceRows(int firstTextId, int secondTextId, int y) {
		for (int i = 0; i < 2; i++) {
			graphics.setColor(i == selection ? 1075424 : 550952);
			graphics.fillRect(0, y + 20 * i - 6, SCREEN_W, 12);
			fonts[i == selection ? 2 : 1].drawText(graphics, getString(i == 0 ? firstTextId : secondTextId), SCREEN_W >> 1, y + 20 * i, 3, 2);
		}
	}

	/**
	 * Action 0 (continue or new competition), 8 (season over, with the champion) and 9 (the
	 * new-competition dialog).
	 */
	static final void drawActionScreen() {
		if (!needsRepaint) {
			return;
		}
		drawBackground();
		if (pendingAction == 0) {
			drawChoiceRows(434, 435, 100);
		}
		else if (pendingAction == 9) {
			fonts[1].drawText(graphics, GameHelpers.wrapText(0, fonts[1], getString(436), 164, 2, 0), SCREEN_W >> 1, 76, 3, 2);
			drawChoiceRows(431, 432, 110);
		}
		else {
			// The final's winner moves to the second last bracket slot; a league goes to the top
			// of the table.
			int champion = 0;
			if (bracketSize > 0) {
				champion = bracket[2 * bracketSize - 2];
			}
			else {
				GameHelpers.rankGroups();
				while (standing[champion] != 0) {
					champion++;
				}
			}
			fonts[1].drawText(graphics, getString(437), SCREEN_W >> 1, 90, 3, 2);
			fonts[2].drawText(graphics, getString(setupLabels[teams[champion]]), SCREEN_W >> 1, 110, 3, 2);
		}
		needsRepaint = false;
	}

	/**
	 * Action 1: the page gridRow of the team grid (32 teams as 4 rows of 8 flags, cursor on
	 * gridCol), the picked team's name and its stat hexagon; while the away team is picked, the
	 * home team's hexagon is drawn under it for comparison.
	 */
	static final void drawTeamGrid() throws Exception {
		if (!needsRepaint) {
			return;
		}
		drawBackground();
		for (int c = 0; c < 32 && (gridRow << 5) + c < roster.length; c++) {
			int x = 2 + 22 * (c & 7);
			int y = 44 + 14 * (c >> 3);
			if (c == gridCol) {
				graphics.setColor(0xffffff);
				graphics.fillRect(x, y - 1, 22, 14);
			}
			drawTeamFlag(roster[(gridRow << 5) + c], x + 4, y + 1);
		}
		int team = pickingAway ? awayTeam : homeTeam;
		fonts[2].drawText(graphics, getString(setupLabels[team]), SCREEN_W >> 1, 108, 3, 2);
		GameHelpers.drawRatingChart((byte) 0, SCREEN_W >> 1, 160, 36, false, 0);
		GameHelpers.drawHexagon(SCREEN_W >> 1, 160, 4, homeTeam, true, 1, 0x2050ff);
		if (pickingAway) {
			GameHelpers.drawHexagon(SCREEN_W >> 1, 160, 4, awayTeam, true, 2, 0xff3020);
		}
		needsRepaint = false;
	}

	/**
	 * Action 3: the round number, then with detailMode 1 the standings of selectedGroup (four rows
	 * from groupCursor - 1 when the group has four teams or more) and with detailMode 0 the pairs
	 * of this round. The player's team is highlighted.
	 */
	static final void drawOverview() {
		if (!needsRepaint) {
			return;
		}
		drawBackground();
		fonts[1].drawText(graphics, getString(438) + " " + (roundIndex + 1), SCREEN_W >> 1, 50, 3, 2);
		int base = selectedGroup * groupTeams;
		if (detailMode == 1) {
			GameHelpers.rankGroups();
			// groupCursor starts at startGroup and is kept at 1 or more once scrolled.
			int first = groupTeams < 4 || groupCursor < 1 ? 0 : groupCursor - 1;
			int rows = groupTeams < 4 ? groupTeams : 4;
			fonts[0].drawText(graphics, getString(439), SCREEN_W - 4, 66, 10, 2);
			for (int i = 0; i < groupTeams; i++) {
				int row = standing[base + i] - first;
				if (row < 0 || row >= rows) {
					continue;
				}
				int y = 80 + 18 * row;
				if (base + i == teamIndex) {
					graphics.setColor(1075424);
					graphics.fillRect(0, y - 7, SCREEN_W, 14);
				}
				fonts[1].drawText(graphics, (standing[base + i] + 1) + " " + getString(setupLabels[teams[base + i]]), 4, y, 6, 2);
				fonts[1].drawText(graphics, "" + points[base + i], SCREEN_W - 4, y, 10, 2);
			}
		}
		else {
			// Group pairs are indices within the group, knockout pairs indices in teams.
			if (roundIndex >= groupRounds()) {
				base = 0;
			}
			for (int i = 0; i < fixtureCount(roundIndex) >> 1; i++) {
				int a = base + fixtures[2 * i];
				int b = base + fixtures[2 * i + 1];
				if (fixtures[2 * i] < 0 || fixtures[2 * i + 1] < 0 || a >= teamCount || b >= teamCount) {
					continue;
				}
				int y = 72 + 16 * i;
				if (a == teamIndex || b == teamIndex) {
					graphics.setColor(1075424);
					graphics.fillRect(0, y - 7, SCREEN_W, 14);
				}
				fonts[1].drawText(graphics, getString(setupLabels[teams[a]]), (SCREEN_W >> 1) - 6, y, 10, 2);
				fonts[1].drawText(graphics, "-", SCREEN_W >> 1, y, 3, 2);
				fonts[1].drawText(graphics, getString(setupLabels[teams[b]]), (SCREEN_W >> 1) + 6, y, 6, 2);
			}
		}
		needsRepaint = false;
	}

	/**
	 * Opens front-end list screen id (-1 = the main list): title, labels, cursor, scroll, soft
	 * keys and a full redraw; no action screen stays open.
	 */
	static final void openScreen(int id) {
		screenId = id;
		pendingAction = -1;
		selection = 0;
		listScroll = 0;
		backgroundId = -1;
		titleString = id == -1 ? 430 : screenTitles[id];
		if (id == 1) {
			menuLabels = titleStringsA;
		}
		else if (id == 2) {
			menuLabels = titleStringsB;
		}
		else if (id == 4) {
			menuLabels = optionLabels;
		}
		else if (id == 5) {
			creditsScroll = 200;
		}
		// Help, options and credits take no confirm; the main list has nothing to go back to.
		if (id == 3 || id == 4 || id == 5) {
			setSoftKeys(-1, 0x12);
		}
		else if (id == -1) {
			setSoftKeys(0x11, -1);
		}
		else {
			setSoftKeys(0x11, 0x12);
		}
		needsRepaint = true;
		animating = true;
	}

	/**
	 * Back from a list screen: every screen is opened from the main list.
	 */
	static final void goBack() {
		openScreen(-1);
	}

	/**
	 * After a confirm on a list screen: the friendly panel starts its action sequence (row 0 against
	 * the CPU, row 1 two human sides); a competition has already opened its first action and plays
	 * the home side against the CPU.
	 */
	static final void commitSelection() {
		homeHuman = true;
		awayHuman = false;
		if (screenId == 0) {
			hasSave = false;
			awayHuman = screenChoice == 1;
			GameHelpers.handleMenuAction(nextScreenAction());
		}
	}

	/**
	 * Sets the soft-key labels (text ids, -1 = none).
	 */
	static final void setSoftKeys(int leftTextId, int rightTextId) {
		softKeyLeft = leftTextId;
		softKeyRight = rightTextId;
	}

	/**
	 * Action sequence of the open screen: the friendly panel or a competition (with or without a
	 * saved season).
	 */
	static final int[] screenActions() {
		if (screenId == 0) {
			return friendlyActions;
		}
		return hasSave ? savedSeasonActions : competitionActions;
	}

	/**
	 * Moves pendingAction to the next action of the sequence (the first one when no action is
	 * open) and returns it.
	 */
	static final int nextScreenAction() {
		int[] actions = screenActions();
		int i = actions.length - 1;
		while (i >= 0 && actions[i] != pendingAction) {
			i--;
		}
		pendingAction = actions[i + 1];
		return pendingAction;
	}

	/**
	 * Moves pendingAction one action back and returns it; -1 before the first action, which makes
	 * handleMenuAction reopen the list screen.
	 */
	static final int previousScreenAction() {
		int[] actions = screenActions();
		int i = actions.length - 1;
		while (i >= 0 && actions[i] != pendingAction) {
			i--;
		}
		pendingAction = i > 0 ? actions[i - 1] : -1;
		return pendingAction;
	}

	/**
	 * Action a saved season opens with: the first of its sequence, the continue/new prompt.
	 */
	static final int savedScreenAction() {
		return savedSeasonActions[0];
	}

	/**
	 * Rows of the open list screen.
	 */
	static final int menuItemCount() {
		switch (screenId) {
			case -1:
				return screenTitles.length;
			case 0:
			case 6:
				return 2;
			case 1:
			case 2:
				return menuLabels.length;
			case 4:
				return menuLabels.length >> 1;
			default:
				return 1;
		}
	}

	/**
	 * Screen 4: the options, menuLabels as (label, type) pairs; a type 1 row shows its option on or
	 * off.
	 */
	static final void drawOptionsScreen() throws Exception {
		if (!needsRepaint) {
			return;
		}
		for (int i = 0; i < menuLabels.length >> 1; i++) {
			int y = 70 + 20 * i;
			graphics.setColor(i == selection ? 1075424 : 550952);
			graphics.fillRect(0, y - 6, SCREEN_W, 12);
			fonts[i == selection ? 2 : 1].drawText(graphics, getString(menuLabels[i << 1]), 6, y, 6, 2);
			if (menuLabels[(i << 1) + 1] == 1) {
				fonts[1].drawText(graphics, getString(isOptionEnabled(i) ? 25 : 26), SCREEN_W - 6, y, 10, 2);
			}
		}
		needsRepaint = false;
	}

	/**
	 * Screen 3: help page selection, from the pair helpPages[2 * page] (heading) and
	 * helpPages[2 * page + 1] (text), with the page number.
	 */
	static final void drawHelpPage() throws Exception {
		if (!needsRepaint) {
			return;
		}
		fonts[2].drawText(graphics, getString(helpPages[selection << 1]), SCREEN_W >> 1, 52, 3, 2);
		fonts[1].drawText(graphics, GameHelpers.wrapText(0, fonts[1], getString(helpPages[(selection << 1) + 1]), 164, 2, 0), 6, 64, 0x14, 2);
		fonts[0].drawText(graphics, "< " + (selection + 1) + "/" + (helpPages.length >> 1) + " >", SCREEN_W >> 1, 198, 3, 2);
		needsRepaint = false;
	}

	/**
	 * Screen 6: the quit question with the rows yes (row 0) and no.
	 */
	static final void drawQuitScreen() throws Exception {
		if (!needsRepaint) {
			return;
		}
		fonts[1].drawText(graphics, getString(433), SCREEN_W >> 1, 80, 3, 2);
		drawChoiceRows(431, 432, 110);
		needsRepaint = false;
	}

	/**
	 * Screen title in the top band, centred at y (-1 = the default height).
	 */
	static final void drawTitle(int textId, int y) {
		if (y == -1) {
			y = 20;
		}
		graphics.setColor(0x102040);
		graphics.fillRect(0, 0, SCREEN_W, 40);
		fonts[3].drawText(graphics, getString(textId), SCREEN_W >> 1, y, 3, 2);
	}

	/**
	 * Team panel of the friendly screen: a w x h box at x (left side) or against the right edge,
	 * with the team's flag and name; highlighted frames it in white. Team -1 (a random opponent) leaves
	 * the box empty.
	 */
	static final void drawTeamPanel(int team, int x, int y, int w, int h, boolean leftSide, boolean highlighted) {
		int left = leftSide ? x : SCREEN_W - w;
		graphics.setColor(highlighted ? 0xffffff : 0x404040);
		graphics.drawRect(left, y, w - 1, h - 1);
		if (team == -1) {
			return;
		}
		drawTeamFlag(team, left + (w >> 1) - 7, y + 3);
		fonts[0].drawText(graphics, getString(setupLabels[team]), left + (w >> 1), y + h - 7, 3, 2);
	}

	/**
	 * Scrolling hint line at y: the text moves 2 pixels left per frame and starts again from the
	 * right edge once it has left the screen or the text changes.
	 */
	static final void drawScrollHint(int textId, int y) {
		if (textId != hintText) {
			hintText = textId;
			hintX = SCREEN_W;
		}
		graphics.setClip(0, y - 7, SCREEN_W, 14);
		graphics.setColor(0x404040);
		graphics.fillRect(0, y - 7, SCREEN_W, 14);
		fonts[0].drawText(graphics, getString(textId), hintX, y, 6, 2);
		hintX -= 2;
		if (hintX + SpriteSheet.textWidth < 0) {
			hintX = SCREEN_W;
		}
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	/**
	 * Team name on the human/CPU screen at (x, y) with text anchor (6 left of home, 10 right of
	 * away); highlighted uses the highlight font.
	 */
	static final void drawTeamBadge(int team, int x, int y, boolean highlighted, int anchor) {
		fonts[highlighted ? 1 : 0].drawText(graphics, getString(setupLabels[team]), x, y, anchor, 2);
	}

	/**
	 * 14 x 10 team flag with its top-left corner at (x, y): two stripes whose colours follow from
	 * the team id.
	 */
	static final void drawTeamFlag(int team, int x, int y) {
		graphics.setColor(flagColors[team % flagColors.length]);
		graphics.fillRect(x, y, 7, 10);
		graphics.setColor(flagColors[team / flagColors.length % flagColors.length]);
		graphics.fillRect(x + 7, y, 7, 10);
		graphics.setColor(0);
		graphics.drawRect(x, y, 13, 9);
	}

	/**
	 * HUD icon frame icon at (x, y).
	 */
	static final void drawIcon(int icon, int x, int y) {
		Unit.iconSet.drawFrame(graphics, icon, x, y, 0, 0, 0);
	}

	/**
	 * Projects two world points and draws the screen line between them in the current colour
	 * (one stroke of the landing square; corner is the stroke's id).
	 */
	static final void drawMarkerLine(int x1, int y1, int x2, int y2, int corner) {
		project(x1, y1);
		int sx = (outX >> 8) - cameraX;
		int sy = (outY >> 8) - cameraY;
		project(x2, y2);
		graphics.drawLine(sx, sy, (outX >> 8) - cameraX, (outY >> 8) - cameraY);
	}

	/**
	 * Fills a triangle in the current colour.
	 */
	static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Ring in the current colour under the feet of the ball holder (Unit.activeTarget).
	 */
	static final void drawHolderHighlight() {
		graphics.drawArc(Unit.activeTarget.screenX - 8, Unit.activeTarget.screenY - 3, 16, 6, 0, 360);
	}

	/**
	 * Shows the one-line banner textId for 3 seconds (the last second blinking).
	 */
	static final void showBanner(int textId) {
		bannerString = textId;
		bannerTwoLines = false;
		bannerVisible = true;
		bannerEnd = (int) clock + 3000;
	}

	/**
	 * Marks a stored result as played, so that a 0-0 is told apart from a match not yet played.
	 * Scores sit in bits 16-23 (first team) and 0-7 (second team).
	 */
	static final int PLAYED = 1 << 24;

	/**
	 * Result of the player's last competition match, packed for the player's team first.
	 */
	static int playerResult;

	/**
	 * Team lists of the competitions 0-10 back to back, each as [count, team ids..., unused entry].
	 */
	static {
		rosterTable = new int[] {
			20, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0,
			6, 0, 1, 2, 3, 4, 5, 0,
			3, 6, 7, 8, 0,
			24, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 0,
			20, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0,
			10, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 0,
			10, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 0,
			14, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 0,
			14, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 0,
			12, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 0,
			11, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 0
		};
	}

	/**
	 * Randomly permutes values[from..length-1] in place.
	 */
	static final void shuffle(int[] values, int from) {
		for (int i = values.length - 1; i > from; i--) {
			int j = randomRange(from, i);
			int value = values[i];
			values[i] = values[j];
			values[j] = value;
		}
	}

	/**
	 * Wraps value into 0..count-1 in both directions.
	 */
	static final int wrapIndex(int value, int count) {
		return (value % count + count) % count;
	}

	/**
	 * True when the record store "s" + competition holds a saved season.
	 */
	static final boolean hasSavedSeason(int competition) {
		boolean saved = false;
		try {
			recordStore = RecordStore.openRecordStore("s" + competition, true);
			saved = recordStore.getNumRecords() > 0;
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Reloads the saved season of the chosen competition for the overview (action 3), which then
	 * shows the saved round again without replaying it. False when no valid save exists.
	 */
	static final boolean resumeSeason() {
		GameHelpers.loadRoster(screenChoice);
		if (!GameHelpers.loadRecord(screenChoice, roster, screenChoice != 0)) {
			return false;
		}
		homeTeam = userTeam;
		shownRound = -1;
		resumeFlag = true;
		return true;
	}

	/**
	 * Stores the result of the player's competition match (scores in the order the teams were
	 * passed to startMatch), moves on to the next round and reopens the overview, which plays the
	 * other fixtures, updates the standings and saves the season.
	 */
	static final void recordUserResult(int homeScore, int awayScore) {
		if (homeFirst) {
			playerResult = PLAYED | (homeScore & 0xFF) << 16 | awayScore & 0xFF;
		}
		else {
			playerResult = PLAYED | (awayScore & 0xFF) << 16 | homeScore & 0xFF;
		}
		setOption(6, false);
		roundIndex++;
		pendingAction = 3;
		GameHelpers.handleMenuAction(3);
		needsRepaint = true;
	}

	/**
	 * Plays the knockout level of a finished knockout round, unless its winners have already moved
	 * on (a reloaded season).
	 */
	static final void advanceRound(int round) {
		if (round >= groupRounds() && bracket[2 * roundOffset(round + 1)] == -1) {
			GameHelpers.playKnockoutRound(round);
		}
	}

	/**
	 * Number of valid entries of fixtures for round: the group pairs or the knockout pairs.
	 */
	static final int fixtureCount(int round) {
		if (round < groupRounds()) {
			return groupTeams / 2 * 2;
		}
		return 2 * matchesInRound(round);
	}

	/**
	 * Finds the player's team in this round's fixtures: teamIndex is its index in teams and
	 * opponentIndex the opponent's, or -1 when the team has no match.
	 */
	static final void findFixture() {
		teamIndex = indexOfTeam(userTeam);
		opponentIndex = -1;
		// Group fixtures hold indices within the group, knockout fixtures indices in teams.
		int group = 0;
		if (roundIndex < groupRounds()) {
			group = findPlayerGroup();
		}
		for (int i = 0; i < fixtureCount(roundIndex); i++) {
			if (fixtures[i] == teamIndex - group * groupTeams) {
				opponentIndex = group * groupTeams + fixtures[i ^ 1];
			}
		}
	}

	/**
	 * Group of the player's team.
	 */
	static final int findPlayerGroup() {
		return teamIndex / groupTeams;
	}

	/**
	 * For an odd group, drops every pair of the schedule that holds the extra team of the even
	 * size, so that each round keeps groupTeams / 2 pairs and one team rests.
	 */
	static final void fixOddGroup() {
		int count = 0;
		for (int i = 0; i < schedule.length; i += 2) {
			if (schedule[i] != groupTeams + 1 && schedule[i + 1] != groupTeams + 1) {
				schedule[count++] = schedule[i];
				schedule[count++] = schedule[i + 1];
			}
		}
	}

	/**
	 * Number of group results, stored before the knockout results.
	 */
	static final int groupMatchCount() {
		return matchCount(teamCount, groupCount, legs, 0);
	}

	/**
	 * Number of group rounds: legs times the rounds of one leg for the even-rounded group size.
	 */
	static final int groupRounds() {
		return legs * ((groupTeams + 1) / 2 * 2 - 1);
	}

	/**
	 * Index of the team in teams, -1 when it does not take part.
	 */
	static final int indexOfTeam(int teamId) {
		for (int i = 0; i < teams.length; i++) {
			if (teams[i] == teamId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when the player's team, of group slot, is the first (home) team of its pair in round.
	 */
	static final boolean isHomeFixture(int round, int slot) {
		int team = indexOfTeam(userTeam);
		if (round < groupRounds()) {
			team -= slot * groupTeams;
		}
		for (int i = 0; i < fixtureCount(round); i += 2) {
			if (fixtures[i] == team) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when round lies past the last group and knockout round.
	 */
	static final boolean isSeasonOver(int round) {
		return round >= groupRounds() && matchesInRound(round) == 0;
	}

	/**
	 * Number of results of a competition: every group pair of every round, then bracketSize
	 * knockout slots (bracketSize - 1 matches and the match between the losing semi-finalists).
	 */
	static final int matchCount(int teamCount, int groupCount, int legs, int bracketSize) {
		int size = teamCount / groupCount;
		return legs * ((size + 1) / 2 * 2 - 1) * groupCount * (size / 2) + bracketSize;
	}

	/**
	 * Number of matches of knockout round round (4, 2, 1 for a bracket of 8; 0 past the final).
	 */
	static final int matchesInRound(int round) {
		return bracketSize >> (round - groupRounds() + 1);
	}

	/**
	 * A random team of the roster other than the home team.
	 */
	static final int pickRandomTeam(int[] scratch) {
		int team = homeTeam;
		while (team == homeTeam) {
			team = roster[randomRange(0, roster.length - 1)];
		}
		return team;
	}

	/**
	 * Result of teamA against teamB (indices in teams): the player's own result for the player's
	 * pair, otherwise twelve scoring chances (a converted try, a try or a penalty goal), each won
	 * by a side in proportion to its rating. A drawn knockout match goes to one more penalty goal.
	 */
	static final int playMatch(int teamA, int teamB, boolean knockout) {
		if (teamA == teamIndex && teamB == opponentIndex) {
			return playerResult;
		}
		if (teamA == opponentIndex && teamB == teamIndex) {
			return PLAYED | (playerResult & 0xFF) << 16 | playerResult >> 16 & 0xFF;
		}
		int ratingA = 1;
		int ratingB = 1;
		for (int field = 10; field <= 15; field++) {
			ratingA += teamRating(teams[teamA], field);
			ratingB += teamRating(teams[teamB], field);
		}
		int scoreA = 0;
		int scoreB = 0;
		// Chances past the twelfth are played only while a knockout match is level.
		for (int i = 0; i < 12 || knockout && scoreA == scoreB; i++) {
			int points = i < 12 ? 7 - 2 * randomRange(0, 2) : 3;
			if (randomRange(1, ratingA + ratingB) <= ratingA) {
				scoreA += points;
			}
			else {
				scoreB += points;
			}
		}
		return PLAYED | scoreA << 16 | scoreB;
	}

	/**
	 * Plays the group fixtures of round that have no result yet; the player's pair gets the
	 * player's result. Knockout rounds are played by advanceRound.
	 */
	static final void playRound(int round) {
		if (round >= groupRounds()) {
			return;
		}
		int pairs = groupTeams / 2;
		int first = round * pairs * 2 % (2 * pairingsPerGroup(teamCount, groupCount));
		for (int group = 0; group < groupCount; group++) {
			for (int i = 0; i < pairs; i++) {
				if (results[(round * groupCount + group) * pairs + i] == 0) {
					results[(round * groupCount + group) * pairs + i] = playMatch(group * groupTeams + schedule[first + 2 * i] - 1, group * groupTeams + schedule[first + 2 * i + 1] - 1, false);
				}
			}
		}
	}

	/**
	 * The match settings of a competition start from the difficulty chosen earlier in the season.
	 */
	static final void prepareRound(int round) {
		difficulty = difficultyLevel;
	}

	/**
	 * Empties the bracket (-1) and the results.
	 */
	static final void resetBracket() {
		for (int i = 0; i < 2 * bracketSize; i++) {
			bracket[i] = -1;
		}
		for (int i = 0; i < results.length; i++) {
			results[i] = 0;
		}
	}

	/**
	 * Index of the first match of knockout round round in the knockout results (0, 4, 6 for a
	 * bracket of 8); its pairs start at bracket[2 * roundOffset(round)].
	 */
	static final int roundOffset(int round) {
		return bracketSize - (bracketSize >> (round - groupRounds()));
	}

	/**
	 * Ranks the qualified teams in bracket[0..bracketSize-1] by standing (keeping their order
	 * among equals) and pairs the best with the worst.
	 */
	static final void seedBracket() {
		int[] ranked = new int[bracketSize];
		for (int i = 0; i < bracketSize; i++) {
			int j = i;
			while (j > 0 && standing[ranked[j - 1]] > standing[bracket[i]]) {
				ranked[j] = ranked[j - 1];
				j--;
			}
			ranked[j] = bracket[i];
		}
		for (int i = 0; i < bracketSize / 2; i++) {
			bracket[2 * i] = ranked[i];
			bracket[2 * i + 1] = ranked[bracketSize - 1 - i];
		}
	}

	/**
	 * Marks the match being set up as a knockout match.
	 */
	static final void setKnockout(boolean knockout) {
		knockoutMatch = knockout;
	}

	/**
	 * The player's team has no match this round: the round is played without it and the overview
	 * shows its results.
	 */
	static final void showNoMatch() {
		roundIndex++;
		GameHelpers.handleMenuAction(3);
		needsRepaint = true;
	}

	/**
	 * Group of a team.
	 */
	static final int slotOfTeam(int teamId) {
		return indexOfTeam(teamId) / groupTeams;
	}

	/**
	 * Sorts the first n entries of bracket (indices in teams) by points, best first, keeping their
	 * order among equals.
	 */
	static final void sortByPoints(int[] bracket, int[] points, int n) {
		for (int i = 1; i < n; i++) {
			int team = bracket[i];
			int j = i;
			while (j > 0 && points[bracket[j - 1]] < points[team]) {
				bracket[j] = bracket[j - 1];
				j--;
			}
			bracket[j] = team;
		}
	}

	/**
	 * Number of pairings in a group per leg; loadRound wraps the schedule at twice this.
	 */
	static final int pairingsPerGroup(int teamCount, int groupCount) {
		int size = teamCount / groupCount;
		return size * (size - 1) / 2;
	}

	/**
	 * Recomputes points (4 a win, 2 a draw), wins, draws, losses and points for and against from
	 * the played group results.
	 */
	static final void updateStandings() {
		for (int i = 0; i < teamCount; i++) {
			points[i] = 0;
			wins[i] = 0;
			draws[i] = 0;
			losses[i] = 0;
			pointsFor[i] = 0;
			pointsAgainst[i] = 0;
		}
		int pairs = groupTeams / 2;
		for (int round = 0; round < groupRounds(); round++) {
			int first = round * pairs * 2 % (2 * pairingsPerGroup(teamCount, groupCount));
			for (int group = 0; group < groupCount; group++) {
				for (int i = 0; i < pairs; i++) {
					int result = results[(round * groupCount + group) * pairs + i];
					if (result == 0) {
						continue;
					}
					int a = group * groupTeams + schedule[first + 2 * i] - 1;
					int b = group * groupTeams + schedule[first + 2 * i + 1] - 1;
					int scoreA = result >> 16 & 0xFF;
					int scoreB = result & 0xFF;
					pointsFor[a] += scoreA;
					pointsAgainst[a] += scoreB;
					pointsFor[b] += scoreB;
					pointsAgainst[b] += scoreA;
					if (scoreA > scoreB) {
						wins[a]++;
						losses[b]++;
						points[a] += 4;
					}
					else if (scoreA < scoreB) {
						wins[b]++;
						losses[a]++;
						points[b] += 4;
					}
					else {
						draws[a]++;
						draws[b]++;
						points[a] += 2;
						points[b] += 2;
					}
				}
			}
		}
	}

	/**
	 * Frames a stoppage waits before play goes on (about 2.4 s at 60 ms a frame).
	 */
	static final int STOPPAGE_FRAMES = 40;
	/**
	 * Frames the kick-off line-up is held before play starts.
	 */
	static final int LINEUP_FRAMES = 30;
	/**
	 * Frames the result stays on screen unless fire is pressed.
	 */
	static final int RESULT_FRAMES = 100;
	/**
	 * Perspective offset pairs per camera level 2 x facing (0 = +x, counter-clockwise); level 16 is
	 * the neutral pair. The view looks ahead of the way the play is facing.
	 */
	static final int[] LOOK_AHEAD = { 9472, 0, 9472, -10752, 0, -10752, -9472, -10752, -9472, 0, -9472, 10752, 0,
			10752, 9472, 10752, 0, 0 };

	/**
	 * Cue code of the match flow, set by setCue and read by getCue.
	 */
	static int cueCode;
	/**
	 * Team ids as passed to startMatch (sideTeams, set by setSides, holds the ids of match sides 0
	 * and 1).
	 */
	static int matchHome, matchAway;
	/**
	 * Side 0 plays the away team (only the away team is human).
	 */
	static boolean sidesSwapped;
	/**
	 * A level score at full time goes to extra time (set by setKnockout).
	 */
	static boolean knockoutMatch;
	/**
	 * Numbered match flags tested by hasMatchFlag (bit n = flag n).
	 */
	static int matchFlags;
	/**
	 * Number of sides the computer plays (0 two humans, 1 human against the computer, 2 computer
	 * only), compared by isMatchMode.
	 */
	static int matchMode;
	/**
	 * Unit events waiting for dispatch: source, group (0 own side, 1 other side) and code.
	 */
	static Unit[] eventSources = new Unit[8];
	static int[] eventGroups = new int[8];
	static int[] eventCodes = new int[8];
	/**
	 * Screen shake: size in pixels and the clock value it ends at.
	 */
	static int shakeSize, shakeEnd;
	/**
	 * Kick at goal in progress: its points (0 = none), its kicker, whether the ball has left the
	 * tee and whether it passed over the bar between the posts.
	 */
	static int kickPoints;
	static Unit kickUnit;
	static boolean kickLaunched, kickOver;
	/**
	 * Tackled holder whose ruck the contest is deciding, null when none.
	 */
	static Unit ruckUnit;
	/**
	 * Debug trace of the last logEvent.
	 */
	static String logFile;
	static int logLine;

	/**
	 * Sets up a match between two team ids (in the order the caller chose): the sides, their kits
	 * and the player sprite with both sides' kit rows, which the human/CPU screen shows. The front
	 * end starts the loading state after its settings screens.
	 */
	static final void startMatch(int home, int away) throws Exception {
		matchHome = home;
		matchAway = away;
		setSides(home, away);
		homeKitPrimary = true;
		// The away side changes to its other kit when the main colours clash.
		awayKitPrimary = variantRow(0, 0) != variantRow(1, 0);
		knockoutMatch = false;
		overtime = false;
		// Sprites built while "/4" is open publish its palettes as the kit table.
		loadResource("/4");
		Unit.animations = loadSprite(0);
		releaseResources();
		Unit.resetKitPalettes();
	}

	/**
	 * One frame of every match state: loading (11), line-up (2), open play (1), stoppages and set
	 * pieces (3, 4, 14, 17, 26) and full time (29).
	 */
	static final void updateMatchState() throws Exception {
		if (gameState == 11) {
			loadMatch();
			return;
		}
		updateControls();
		updateClock();
		if (menuOpen) {
			return;
		}
		switch (gameState) {
			case 1:
				if (!stateInitialized) {
					stateInitialized = true;
					running = true;
				}
				updatePlay();
				updateRuck();
				if (gameState == 29) {
					// A try as time ran out has ended the match where it stands.
					changeState(true, 29);
				}
				else if (gameState == 1 && !running) {
					endOfTime();
				}
				break;
			case 2:
				if (!stateInitialized) {
					stateInitialized = true;
					running = false;
					Unit.resetWorld(false);
					Player.lockCount = Player.isLocked = 0;
					ruckUnit = null;
					Player.contestState = 0;
				}
				// The sides stand in their line-up while the camera settles.
				GameHelpers.updateCamera();
				placeUnits();
				if (stateTimer >= LINEUP_FRAMES) {
					changeState(false, 1);
				}
				break;
			case 3:
				if (!stateInitialized) {
					stateInitialized = true;
					running = false;
					kickPoints = 0;
					// An infringement near the posts (scene 4, script 1) is a kick at goal for 3.
					if (stoppageKind == 4 && goalKickChosen == 1) {
						setUpKick(Unit.lastEnemy, ball.posX, 3);
					}
				}
				if (kickPoints > 0) {
					updateKick();
				}
				else {
					updatePlay();
					// A landing stoppage ends when somebody holds the ball again.
					if (stoppageKind == 1 && Unit.activeTarget != null) {
						changeState(false, 1);
					}
					else if (stateTimer >= STOPPAGE_FRAMES * 3 || stoppageKind != 1 && stateTimer >= STOPPAGE_FRAMES) {
						restartPlay();
					}
				}
				break;
			case 4:
				if (!stateInitialized) {
					stateInitialized = true;
					running = false;
					// The try scorer still holds the ball; the conversion is kicked in line with it.
					Player team = Unit.activeTarget.team;
					setUpKick(Unit.allUnits[team.baseIndex + 9], Unit.activeTarget.posX, 2);
				}
				updateKick();
				break;
			case 29:
				if (!stateInitialized) {
					stateInitialized = true;
					running = false;
					matchOver = true;
					showSummary = true;
				}
				if (stateTimer >= RESULT_FRAMES || stateTimer > 20 && isFirePressed()) {
					if (isOptionEnabled(6)) {
						recordUserResult(homeScore(), awayScore());
					}
					else {
						screenId = -1;
					}
					changeState(false, 5);
				}
				break;
			case 14:
			case 17:
			case 26:
				// Stoppages: the units play the stoppage out, then the play restarts.
				if (!stateInitialized) {
					stateInitialized = true;
					running = false;
				}
				updatePlay();
				if (stateTimer >= STOPPAGE_FRAMES) {
					restartPlay();
				}
				break;
		}
	}

	/**
	 * Loading state: one pitch loading step per frame, then the match graphics, the units and the
	 * kick-off line-up.
	 */
	static final void loadMatch() throws Exception {
		if (!stateInitialized) {
			stateInitialized = true;
			loadStep = 0;
			loadIndex = 0;
			return;
		}
		if (!GameHelpers.loadNextResource()) {
			return;
		}
		GameHelpers.initStaticImages();
		Unit.loadAssets();
		// The controlled side 0 (units 0-14) is the human's team; the away team keeps changing its kit
		// on a clash.
		sidesSwapped = !homeHuman && awayHuman;
		setSides(sidesSwapped ? matchAway : matchHome, sidesSwapped ? matchHome : matchAway);
		homeKitPrimary = !sidesSwapped || variantRow(0, 0) != variantRow(1, 0);
		awayKitPrimary = sidesSwapped || variantRow(0, 0) != variantRow(1, 0);
		// Sprites built while "/4" is open publish its palettes as the kit table.
		loadResource("/4");
		Unit.animations = loadSprite(0);
		releaseResources();
		ball = new Entity();
		sortedIndexes = new byte[60];
		attackLookAhead = LOOK_AHEAD;
		openLookAhead = LOOK_AHEAD;
		// Percent chance that a tackle dive brings the holder down (Unit.decideAttack); no unit
		// sets it.
		Unit.tackleChance = byDifficulty(50, 90);
		Unit.loaded = false;
		Unit.initGame();
		Unit.loadSprites();
		Player side0 = Unit.allUnits[0].team;
		side0.controlType = homeHuman || awayHuman ? Player.humanControl : Player.aiControl;
		side0.opponent.controlType = Player.aiControl;
		matchMode = (homeHuman ? 0 : 1) + (awayHuman ? 0 : 1);
		side0.matchScore = 0;
		side0.opponent.matchScore = 0;
		overtime = false;
		timeLimit = (int) clock + matchMinutes * 60000;
		overtimeLimit = timeLimit;
		running = false;
		bannerY = 80;
		// initGame has lined the units up for the kick-off already.
		changeState(true, 2);
	}

	/**
	 * The match clock only runs in open play: while it is stopped or the pause menu is open, the end
	 * of time moves on with the clock. Time up stops it for good.
	 */
	static final void updateClock() {
		if (!running || menuOpen) {
			timeLimit += (int) deltaTime;
			overtimeLimit += (int) deltaTime;
		}
		else if ((int) clock >= (overtime ? overtimeLimit : timeLimit)) {
			running = false;
		}
	}

	/**
	 * Time is up in open play: extra time for a level knockout match, else full time.
	 */
	static final void endOfTime() {
		if (knockoutMatch && !overtime && homeScore() == awayScore()) {
			overtime = true;
			overtimeLimit = (int) clock + matchMinutes * 60000 / 4;
			changeState(false, 2);
			return;
		}
		changeState(false, 29);
	}

	/**
	 * After a stoppage: full time once time is up, else a new line-up.
	 */
	static final void restartPlay() {
		if ((int) clock >= (overtime ? overtimeLimit : timeLimit)) {
			endOfTime();
			return;
		}
		changeState(false, 2);
	}

	/**
	 * Per-frame play: the units, the camera and ball flight, and the queued unit events. A computer
	 * controlled side keeps its controlled unit under the AI.
	 */
	static final void updatePlay() {
		if (!isInteractive()) {
			cueCode = 240;
		}
		for (int i = 0; i < Unit.allUnits.length; i++) {
			Unit.allUnits[i].updateUnit();
		}
		// Unit.moveAndClamp keeps every unit but the holder inside the dead-ball lines; the holder
		// is held there too.
		Unit holder = Unit.activeTarget;
		if (holder != null && isFieldClamped()) {
			holder.posY = Math.max(39101, Math.min(161773, holder.posY));
		}
		Unit.updateAll();
		Unit.updateCharge();
		GameHelpers.updateCamera();
		int count = pendingEvents;
		pendingEvents = 0;
		for (int i = 0; i < count; i++) {
			Unit source = eventSources[i];
			(eventGroups[i] == 0 ? source.team : source.team.opponent).sendEvent(source, eventCodes[i]);
		}
	}

	/**
	 * A tackled holder (unit state 1) short of the try line is a ruck: the human's contest decides
	 * which side plays the ball on, or without a human the contact's momentum (level keeps the ball
	 * with the tackled side). Then the tackled unit waits out its time on the ground (event 5 ends
	 * the contact of event 0) and that side's nearest unit on its feet takes the ball.
	 */
	static final void updateRuck() {
		if (ruckUnit == null) {
			if (Unit.activeTarget != null && Unit.activeTarget.kind == 1 && !Unit.activeTarget.isAtTryLine()) {
				ruckUnit = Unit.activeTarget;
				if (isInteractive()) {
					startContest();
				}
				else {
					contestResult = Player.momentum > 0 || Player.momentum == 0 && ruckUnit.team == controlledUnit.team ? 1 : 2;
				}
			}
			return;
		}
		if (Player.contestState > 0) {
			return;
		}
		Player winner = contestResult == 1 ? controlledUnit.team : controlledUnit.team.opponent;
		ruckUnit.setAction(5);
		ruckUnit = null;
		// The tackle is over: a new tackler may be chosen (Unit.chooseNextTarget).
		Player.lockCount = Player.isLocked = 0;
		resumeInput();
		GameHelpers.findNearby(winner, 1, ball.posX, ball.posY, 0, 1);
		Unit unit = Unit.allUnits[winner.baseIndex + sortedIndexes[0]];
		unit.setActionState(23);
		Unit.activeTarget = unit;
		// As on a catch (Unit.updateUnit), the new holder sets off in its direction of play.
		unit.issueMove(winner.side);
		if (unit.team == controlledUnit.team) {
			selectUnit(unit);
		}
		onPossessionChange();
	}

	/**
	 * Puts the kicker and the ball on the kicking spot, 22 m out in line with x, for a kick at goal
	 * worth points. A human side aims with the indicator (startAim); the computer kicks on its own.
	 */
	static final void setUpKick(Unit kicker, int x, int points) {
		kicker.posX = x;
		kicker.posY = kicker.team.side == 2 ? 72845 : 128029;
		kicker.direction = kicker.team.side;
		Unit.activeTarget = kicker;
		Unit.closestAlly = null;
		ball.posX = kicker.posX;
		ball.posY = kicker.posY;
		cameraTarget = kicker;
		ballHeight = 0;
		flightPeak = 0;
		kickUnit = kicker;
		kickPoints = points;
		kickLaunched = false;
		kickOver = false;
		if (kicker.team == controlledUnit.team && isInteractive()) {
			selectUnit(kicker);
			startAim();
		}
	}

	/**
	 * A kick at goal: the computer kicks after a short wait; in flight the ball is judged where it
	 * crosses the goal line, and on landing the points are added and play restarts.
	 */
	static final void updateKick() {
		if (!kickLaunched && stateTimer >= STOPPAGE_FRAMES && (kickUnit.team != controlledUnit.team || !isInteractive())) {
			kickAtGoal(randomRange(0, 804), randomRange(0, 131), randomRange(16, 31));
		}
		GameHelpers.updateCamera();
		placeUnits();
		if (ballHeight > 0) {
			kickLaunched = true;
			int goalY = kickUnit.team.side == 2 ? 50645 : 150229;
			if (ballPrevY - goalY >= 0 != ball.posY - goalY >= 0 && absValue(ball.posX - 1451) <= 2800 && ballHeight > 9728) {
				kickOver = true;
			}
		}
		else if (kickLaunched) {
			if (kickOver) {
				kickUnit.team.matchScore += kickPoints;
			}
			showBanner(kickOver ? 443 : 444);
			kickPoints = 0;
			restartPlay();
		}
	}

	/**
	 * The kicker kicks at goal with the aim (aimSide, aimHeight) and charge given, and lets go of
	 * the ball.
	 */
	static final void kickAtGoal(int side, int height, int charge) {
		aimSide = side;
		aimHeight = height;
		Unit.chargeMeter = charge;
		kickUnit.shootAtGoal();
		activeTeam = kickUnit.team;
		setLastTouch(kickUnit);
		Unit.lastKicker = kickUnit;
		Unit.activeTarget = null;
		cameraTarget = ball;
		shiftX = shiftY = 0;
	}

	/**
	 * Screen positions of the units while they stand still (line-up, kick at goal).
	 */
	static final void placeUnits() {
		for (int i = 0; i < Unit.allUnits.length; i++) {
			Unit unit = Unit.allUnits[i];
			project(unit.posX, unit.posY);
			unit.screenX = (outX >> 8) - cameraX;
			unit.screenY = (outY >> 8) - cameraY;
			unit.drawY = -1;
		}
	}

	/**
	 * Score of the team passed first / second to startMatch.
	 */
	static final int homeScore() {
		return Unit.allUnits[sidesSwapped ? 15 : 0].team.matchScore;
	}

	static final int awayScore() {
		return Unit.allUnits[sidesSwapped ? 0 : 15].team.matchScore;
	}

	/**
	 * Draws the match: loading screen, or the pitch, players, ball, markers, banner and score/clock
	 * HUD (and the result at full time), then the controls' overlays.
	 */
	static final void drawMatchState(Graphics g) throws Exception {
		if (gameState == 11) {
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_W, SCREEN_H);
			g.setColor(0xffffff);
			g.drawRect(38, 104, 100, 8);
			g.fillRect(38, 104, loadStep * 100 / 7, 8);
			return;
		}
		if (!menuOpen || needsRepaint) {
			int shake = (int) clock < shakeEnd ? ((tick & 1) == 0 ? shakeSize : -shakeSize) : 0;
			g.translate(shake, 0);
			g.setClip(0, 0, SCREEN_W, 204);
			GameHelpers.drawPitchView();
			for (int i = 0; i < Unit.allUnits.length; i++) {
				Unit.allUnits[i].draw();
			}
			GameHelpers.drawBall();
			Unit.drawTargetInfo();
			Unit.drawOverlay();
			Unit.drawCharge();
			GameHelpers.drawBlinkingText();
			Unit.drawMinimap();
			g.translate(-shake, 0);
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
			drawHud(g);
		}
		drawControls(g);
	}

	/**
	 * Bottom strip: home team name, score and match clock; at full time the result box.
	 */
	static final void drawHud(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 204, SCREEN_W, 16);
		int length = matchMinutes * 60000;
		if (overtime) {
			length += length / 4;
		}
		int left = (overtime ? overtimeLimit : timeLimit) - (int) clock;
		int played = length - (left > 0 ? left : 0);
		int seconds = played / 1000;
		String time = seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
		fonts[0].drawText(g, getString(setupLabels[matchHome]), 2, 206, 20, 2);
		fonts[0].drawText(g, homeScore() + "-" + awayScore(), 88, 206, 17, 2);
		fonts[0].drawText(g, time, 174, 206, 24, 2);
		if (gameState == 29) {
			g.setColor(0xffffff);
			g.fillRect(18, 70, 140, 64);
			g.setColor(0);
			g.drawRect(18, 70, 139, 63);
			fonts[0].drawText(g, getString(442), 88, 76, 17, 2);
			fonts[0].drawText(g, getString(setupLabels[matchHome]), 88, 92, 17, 2);
			fonts[0].drawText(g, homeScore() + " - " + awayScore(), 88, 104, 17, 2);
			fonts[0].drawText(g, getString(setupLabels[matchAway]), 88, 116, 17, 2);
		}
	}

	/**
	 * Switches the match state; the state's set-up runs on its first frame unless initialized says it has
	 * been done already.
	 */
	static final void changeState(boolean initialized, int state) {
		gameState = state;
		stateTimer = 0;
		stateInitialized = initialized;
	}

	static final void setScreen(int state) {
		changeState(false, state);
	}

	static final void showScreen(int state) {
		changeState(false, state);
	}

	/**
	 * Cue code of the match flow (multiples of 60; 240 = the controlled unit plays under the AI).
	 */
	static final void setCue(int cue) {
		cueCode = cue;
	}

	static final int getCue() {
		return cueCode;
	}

	/**
	 * The controlled unit holds the ball at cue 240: a human side takes over its control.
	 */
	static final void startPlay() {
		if (isInteractive()) {
			cueCode = 0;
		}
	}

	/**
	 * Resets the per-play ball, camera and flow state at the end of a round set-up: the ball goes to
	 * the unit holding it and the camera is seeded on it again.
	 */
	static final void initPlayState() {
		ball.posX = Unit.activeTarget.posX;
		ball.posY = Unit.activeTarget.posY;
		cameraTarget = ball;
		camSeedTicks = 0;
		panPhase = 0;
		lockedX = -1;
		lockedY = -1;
		lockedPan = false;
		freeBall = false;
		roundOver = false;
		ballHeight = 0;
		flightPeak = 0;
		longKick = false;
		hitFrame = -1;
		camDx = camDy = camDz = 0;
		camStepX = camStepY = 0;
		shiftX = shiftY = 0;
		interactUnit = null;
		Unit.lastKicker = null;
		messageShown = false;
		ballLanded = false;
		lastTouchTeam = Unit.activeTarget.team;
		cueCode = 240;
	}

	/**
	 * Commits the flight just set up by startBallFlight(Default): the ball leaves its holder's hands,
	 * the camera follows it, and its bounces start from the landing point.
	 */
	static final void launchBall() {
		// Frames since the kick: nobody may take the ball in the first 17 (Unit.updateUnit).
		tick = 0;
		freeBall = false;
		roundOver = false;
		ballLanded = false;
		messageShown = false;
		camStepX = camStepY = 0;
		bounceFromX = flightFromX;
		bounceFromY = flightFromY;
		bounceToX = landingX;
		bounceToY = landingY;
		bounceDx = landingX - flightFromX;
		bounceDy = landingY - flightFromY;
		bounceHeight = flightPeak;
		bounceLength = flightSteps;
	}

	/**
	 * Ball update on the camera's early paths and for a kind 0x39 interact unit, after the view has
	 * been kept inside the pitch as on the normal path; true when it projected the ball, so the
	 * projected point can be followed.
	 */
	static final boolean clampViewAndUpdateBall() {
		if (cameraX <= -2288) {
			cameraX = -2287;
		}
		else if (cameraX > -176) {
			cameraX = -176;
		}
		if (cameraY >= 596) {
			cameraY = 595;
		}
		else if (cameraY < 16) {
			cameraY = 16;
		}
		boolean projects = !skipProjection && (freeBall || Unit.activeTarget == null || Unit.activeTarget.kind == 0x35 || Unit.activeTarget.kind == 0x36);
		GameHelpers.updateBall();
		return projects;
	}

	/**
	 * Ball update at the end of the camera's normal path (the 0x39 path has updated it already).
	 */
	static final void updateFollow() {
		if (interactUnit == null || interactUnit.kind != 0x39) {
			GameHelpers.updateBall();
		}
	}

	/**
	 * The glide has ended: the next glide computes its own steps.
	 */
	static final void onCameraStopped() {
		camStepX = camStepY = 0;
	}

	/**
	 * Draws the pitch tiles around background pixel (bgX, bgY) into the wrap buffer and copies the
	 * 176 x 204 view from it.
	 */
	static final void renderBackground(int bgX, int bgY) throws Exception {
		GameHelpers.drawTileLayer(bgX >> 4, bgY >> 4, bgX + 175 >> 4, bgY + 203 >> 4, tileMap, tileFlips, tileStrip);
		graphics.setClip(0, 0, SCREEN_W, 204);
		for (int x = -(bgX % 192); x < SCREEN_W; x += 192) {
			for (int y = -(bgY % 240); y < 204; y += 240) {
				graphics.drawImage(tileBuffer, x, y, 20);
			}
		}
	}

	/**
	 * Writes (x, y) to the output pair.
	 */
	static final void setScroll(int x, int y) {
		outX = x;
		outY = y;
	}

	/**
	 * Centres the view on a world point: the camera then glides from there back to its target.
	 */
	static final void centerView(int x, int y) {
		camDx = x - ball.posX;
		camDy = y - ball.posY;
		GameHelpers.updateCameraScale();
	}

	/**
	 * Perspective offset pair of the camera.
	 */
	static final void setViewShift(int x, int y) {
		shiftX = x;
		shiftY = y;
	}

	/**
	 * Shakes the view by size pixels for two frames (kicks 2, contact 3, tackles 4; a is always 0).
	 */
	static final void shakeView(int a, int size) {
		shakeSize = size;
		shakeEnd = (int) clock + 2 * FRAME_TIME;
	}

	/**
	 * Keeps the view shaking for duration ms.
	 */
	static final void setShakeTime(int duration) {
		shakeEnd = (int) clock + duration;
	}

	/**
	 * Shake of strength / 4 pixels for duration ms.
	 */
	static final void startShake(int strength, int duration) {
		shakeSize = strength >> 2;
		shakeEnd = (int) clock + duration;
	}

	/**
	 * Makes unit the human-controlled player.
	 */
	static final void selectUnit(Unit unit) {
		controlledUnit = unit;
	}

	/**
	 * Drops the direction input pending for the previous controlled unit.
	 */
	static final void clearSelection() {
		inputDirection = 0;
		Player.overrideDirection = 0;
	}

	/**
	 * The kicker or passer touched the ball last.
	 */
	static final void setLastTouch(Unit unit) {
		lastTouchTeam = unit.team;
	}

	/**
	 * The catcher's side now has the ball: when it was not the side that touched it last, the
	 * sides swap roles and are re-planned, as at a round start.
	 */
	static final void onPossessionChange() {
		Player team = Unit.activeTarget.team;
		if (team != lastTouchTeam) {
			team.setMode(Player.attackingMode);
			team.opponent.setMode(Player.defendingMode);
			team.reset();
			team.opponent.reset();
		}
		lastTouchTeam = team;
	}

	/**
	 * After the side in control changed: the controlled side's unit nearest the ball is selected.
	 */
	static final void refreshControlledUnit() {
		Unit best = controlledUnit;
		int bestDist = distanceBetween(best, ball);
		for (int i = 0; i < Unit.allUnits.length; i++) {
			Unit unit = Unit.allUnits[i];
			if (unit.team == controlledUnit.team && distanceBetween(unit, ball) < bestDist) {
				best = unit;
				bestDist = distanceBetween(unit, ball);
			}
		}
		selectUnit(best);
	}

	/**
	 * Queues unit event code from source for its own side (target 0) or the other side (1); the
	 * queue is sent after the units' update.
	 */
	static final void scheduleEvent(Unit source, int target, int event) {
		if (pendingEvents < eventCodes.length) {
			eventSources[pendingEvents] = source;
			eventGroups[pendingEvents] = target;
			eventCodes[pendingEvents] = event;
			pendingEvents++;
		}
	}

	/**
	 * Drops the queued unit events.
	 */
	static final void clearPending() {
		pendingEvents = 0;
	}

	/**
	 * Raises cue id for the units (cue 4 is consumed by Unit state 1).
	 */
	static final void triggerEvent(int id) {
		pendingCue = id;
	}

	/**
	 * Turn phase change (Unit.setAiState).
	 */
	static final void changeAiState(int phase) {
		Unit.setAiState(phase);
	}

	/**
	 * Ends the current play: the units are back in the normal action phase.
	 */
	static final void endPlay(String file, int line) {
		Player.phase = 0;
	}

	static final void logEvent(String file, int line) {
		logFile = file;
		logLine = line;
	}

	static final void pauseInput() {
		inputBlocked = true;
	}

	static final void resumeInput() {
		inputBlocked = false;
	}

	/**
	 * Manual steering of the pass receiver (Player.overrideDirection); a new pass clears it.
	 */
	static final void setOverrideDirection(int direction) {
		Player.overrideDirection = direction;
	}

	static final boolean isMatchMode(int mode) {
		return matchMode == mode;
	}

	static final boolean hasMatchFlag(int flag) {
		return (matchFlags & 1 << flag) != 0;
	}

	/**
	 * The controlled side is played by a human.
	 */
	static final boolean isInteractive() {
		return controlledUnit.team.controlType == Player.humanControl;
	}

	static final boolean isInPlay() {
		return gameState == 1;
	}

	/**
	 * Match time is left.
	 */
	static final boolean isRunning() {
		return (int) clock < (overtime ? overtimeLimit : timeLimit);
	}

	static final boolean isReplaying() {
		return replayPending;
	}

	/**
	 * Knock-ons and infringements of the computer side are on with the settings' rule toggle.
	 */
	static final boolean isRuleToggleOn() {
		return ruleToggle;
	}

	static final boolean isFieldClamped() {
		return isInPlay();
	}

	/**
	 * The holder's side has its four nearest units counted.
	 */
	static final boolean isFull() {
		return Unit.activeTarget != null && Unit.activeTarget.team.count == 4;
	}

	/**
	 * A set piece or kick at goal is being played.
	 */
	static final boolean isSetPiece() {
		return gameState == 3 || gameState == 4;
	}

	static final boolean isBetterCandidate(Unit cand, Unit best, int candDist, int bestDist, int flags, int yGap) {
		return candDist < bestDist;
	}

	/**
	 * Number of units findNearby counted for the controlled side (0) or the other side (1).
	 */
	static final int getCount(int which) {
		return which == 0 ? controlledUnit.team.count : controlledUnit.team.opponent.count;
	}

	/**
	 * Receiver for a computer pass: the assist unit, else the backup.
	 */
	static final Unit findPassTarget() {
		return Unit.assistUnit != null ? Unit.assistUnit : Unit.backupLine;
	}

	/**
	 * Result of a computer side's attempt; 3 is a failure (one in four).
	 */
	static final void rollOutcome() {
		outcome = randomRange(0, 3);
	}

	static final void resetSetPiece() {
		Player.setPieceType = 0;
		Player.restartType = 0;
	}

	static final void resetLastTeam() {
		lastTeam = null;
	}

	static final void resetState() {
		resetPending = false;
	}

	/**
	 * A unit is placed at (newX, newY).
	 */
	static final void onUnitPlaced(int newX, int newY) {
		anchorX = newX;
		anchorY = newY;
	}

	static final void refreshDisplay() {
		needsRepaint = true;
	}

	static final void refreshHud() {
		needsRepaint = true;
	}

	static final void refreshTeams() {
		needsRepaint = true;
	}

	static final void resetView() {
		shiftX = shiftY = 0;
		lockedPan = false;
	}

	static final void endLongKick() {
		longKick = false;
	}

	/**
	 * A bounce is no flight an opponent can be sent for.
	 */
	static final void startBounce() {
		hitFrame = -1;
	}

	/**
	 * True while the in-match pause menu is open: GameHelpers.processInput reads the keys and play
	 * stands still.
	 */
	static boolean menuOpen;
	/**
	 * Key whose hold is charging a kick (1, 3, 5, 7 or 17), -1 when none.
	 */
	static int chargeKey = -1;
	/**
	 * Time (clock) at which a decided contest hands back to play.
	 */
	static int contestEnd;
	/**
	 * Text ids of the in-match menu items by item id: 0 resume, 1 options, 2 help, 3 quit to title,
	 * 4 exit, 6 restart (5 is not used).
	 */
	static final int[] menuItemText = { 440, 424, 423, 430, 426, -1, 441 };

	/**
	 * One frame of the human side's input in the match. The pause menu takes the keys while it is
	 * open; otherwise the soft keys open it, and the other keys drive the controlled unit (in open
	 * play), the kick charge, the contest and the aim indicator.
	 */
	static final void updateControls() throws Exception {
		if (menuOpen) {
			GameHelpers.processInput();
			return;
		}
		Unit unit = controlledUnit;
		while (nextKeyEvent()) {
			switch (keyEvent) {
				case 20:
				case 21:
					// The rest of this batch is left to the menu.
					openMenuPage(-1, -1, 0);
					return;

				case 5:
				case 17:
					// Fire belongs to the contest while one runs: a press with the needle over
					// the slider starts a hold from there.
					if (Player.contestState > 0) {
						if (contestResult == 0 && !resolved && !missed && fromFixed(dragPos) > barPos && fromFixed(dragPos) < barPos + Player.sliderWidth + 5) {
							dragging = true;
							dragAnchor = dragPos;
						}
						continue;
					}
					if (kickMeterActive || (gameState == 1 && Unit.activeTarget == unit)) {
						chargeKey = keyEvent;
						Unit.chargeMeter = 0;
						continue;
					}
					// With the other side holding the ball it is the tackle: a team-mate within reach
					// of the holder takes control and tries it, else the controlled unit does.
					if (gameState == 1 && Unit.activeTarget != null && Unit.activeTarget.team != unit.team) {
						if (!Unit.selectTargetLoop(true, true)) {
							controlledUnit.tryAttack();
						}
						continue;
					}
					if (gameState == 1) {
						switchPlayer();
					}
					continue;

				case 1:
				case 3:
				case 7:
					if (gameState == 1 && Unit.activeTarget == unit && Player.contestState == 0) {
						chargeKey = keyEvent;
						Unit.chargeMeter = 0;
					}
					continue;

				case 23:
				case 25:
				case 27:
				case 29:
				case 39:
					// Releasing the charging key kicks; with the aim indicator up it is the kick
					// at goal, aimed where the indicator stands.
					if (chargeKey != keyEvent - 22) {
						continue;
					}
					chargeKey = -1;
					if (kickMeterActive) {
						kickMeterTarget = kickMeterPos;
						aimSide = kickMeterPos < 7 ? 804 : 0;
						aimHeight = kickMeterPos % 7 * 66 / 7;
						kickMeterActive = false;
						kickBall(3);
					} else if (Unit.activeTarget == unit) {
						kickBall(keyEvent - 22);
					}
					continue;

				case 9:
					if (gameState == 1 && Unit.activeTarget != unit) {
						switchPlayer();
					}
					continue;

				default:
					continue;
			}
		}

		// The held kick key fills the meter 2 a frame up to 31, as the set-piece meter does.
		if (chargeKey != -1 && Unit.chargeMeter < 31) {
			Unit.chargeMeter += 2;
			if (Unit.chargeMeter > 31) {
				Unit.chargeMeter = 31;
			}
		}

		if (Player.contestState > 0) {
			updateContest();
		}
		GameHelpers.updateKickMeter();

		if (!isInteractive() || gameState != 1 || Player.contestState > 0 || (unit.kind != 3 && unit.kind != 4)) {
			return;
		}
		// Sprint while 0 is held; startSprint refuses during the exhausted pause and the recovery
		// after it.
		if ((keyHeld & 1) != 0) {
			if (!unit.sprinting) {
				unit.startSprint(0);
			}
		} else if (unit.sprinting) {
			unit.stopSprint(false);
		}
		int dx = 0;
		int dy = 0;
		if ((keyHeld & (1 << 2 | 1 << 10)) != 0) {
			dy--;
		}
		if ((keyHeld & (1 << 8 | 1 << 15)) != 0) {
			dy++;
		}
		if ((keyHeld & (1 << 4 | 1 << 11)) != 0) {
			dx--;
		}
		if ((keyHeld & (1 << 6 | 1 << 14)) != 0) {
			dx++;
		}
		if (dx == 0 && dy == 0) {
			// No direction: the holder runs on the way he faces, as the computer's holders do (the
			// defence closes on a runner: Unit.chaseCarrier sidesteps along his velocity); a unit
			// without the ball stops where it is.
			if (unit != Unit.activeTarget) {
				unit.clearSpeed();
				unit.updateVelocity();
			}
			return;
		}
		inputDirection = directionOf(dx, dy);
		// A sprinter runs at its top speed; issueMove starts a standing unit at its run speed and
		// turns it.
		if (unit.sprinting) {
			unit.setSpeed(unit.runSpeed, true);
		}
		unit.issueMove(inputDirection);
	}

	/**
	 * Kicks the ball from the controlled unit with the charge in Unit.chargeMeter: key 1 kicks
	 * ahead, 3 at goal, 7 clears, 5 or fire passes. The kicker then lets go of the ball as the unit's
	 * own kick states do.
	 */
	static final void kickBall(int key) {
		Unit unit = controlledUnit;
		if (key == 1) {
			unit.kickTowards(true);
		} else if (key == 3) {
			unit.shootAtGoal();
		} else if (key == 7) {
			unit.clearBall();
		} else {
			unit.passBall();
		}
		Player.releaseBall(unit);
	}

	/**
	 * Hands control to the team-mate best placed for the ball (the nearest one to its landing point
	 * while nobody holds it).
	 */
	static final void switchPlayer() {
		if (controlledUnit.sprinting) {
			controlledUnit.stopSprint(false);
		}
		Unit.selectNextTarget();
	}

	/**
	 * Starts a hold-fire contest: the slider in the middle of the bar moved by the contact's
	 * momentum (plus favours the controlled side), the needle at its left end. The camera looks at
	 * the controlled unit meanwhile.
	 */
	static final void startContest() {
		Player.contestState = 1;
		contestEnd = 0;
		Player.sliderWidth = 20;
		Player.showHint = true;
		Player.focusX = controlledUnit.posX;
		Player.focusY = controlledUnit.posY;
		contestResult = 0;
		barPos = barTarget = 40 - ((Player.sliderWidth + 6) >> 1) + Player.momentum;
		dragPos = 0;
		dragDir = 200;
		dragSpeed = 384;
		hitMargin = 2;
		barPenalty = 8;
		dragging = false;
		resolved = false;
		missed = false;
		dragDistance = 0;
		cycleCount = 0;
	}

	/**
	 * Puts the aim indicator up for a kick at goal by the controlled unit; the kick leaves when 5 or
	 * fire is released.
	 */
	static final void startAim() {
		kickMeterActive = true;
	}

	/**
	 * Contest input of one frame. A hold counts the pixels the needle has moved since the press; a
	 * hold across the slider's whole span pushes the slider right by barPenalty. A decided contest
	 * hands back to play 1.5 s after the slider stops.
	 */
	static final void updateContest() {
		if (contestResult != 0 || Player.contestState == 6) {
			if (contestEnd == 0 && barPos == barTarget) {
				contestEnd = (int) clock + 1500;
			} else if (contestEnd != 0 && contestEnd <= (int) clock) {
				contestEnd = 0;
				dragging = false;
				Player.contestState = 0;
			}
			return;
		}
		if (!dragging) {
			return;
		}
		dragDistance = Math.abs(fromFixed(dragPos) - fromFixed(dragAnchor));
		if (dragDistance >= Player.sliderWidth + 4) {
			barTarget += barPenalty;
			resolved = true;
			dragging = false;
		}
	}

	/**
	 * Match overlays of the controls: the kick charge bar under the controlled unit, the contest
	 * HUD and the aim indicator; the pause menu over a striped picture while it is open.
	 */
	static final void drawControls(Graphics g) throws Exception {
		if (menuOpen) {
			if (needsRepaint) {
				GameHelpers.drawStripedBackground(true);
			}
			GameHelpers.drawMenu();
			return;
		}
		if (chargeKey != -1) {
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
			g.setColor(0);
			g.fillRect(controlledUnit.screenX - 17, controlledUnit.screenY + 6, 35, 5);
			g.setColor(0xffff00);
			g.fillRect(controlledUnit.screenX - 16, controlledUnit.screenY + 7, Unit.chargeMeter + 2, 3);
		}
		if (Player.contestState > 0) {
			GameHelpers.drawGameHud();
		}
		GameHelpers.drawKickMeter();
	}

	/**
	 * One row of an in-match menu page at y, centred, on a dark bar when it is the cursor row.
	 */
	static final void drawMenuRow(int textId, int y, boolean selected) {
		if (selected) {
			graphics.setColor(5513986);
			graphics.fillRect(0, y - 6, SCREEN_W, 13);
		}
		fonts[selected ? 2 : 1].drawText(graphics, getString(textId), 88, y, 3, 2);
	}

	/**
	 * Tells whether help page selection + delta lies past the end of helpPages (two entries a page);
	 * without probeOnly the page is redrawn as well.
	 */
	static final boolean changeHelpPage(int delta, boolean probeOnly) {
		if (!probeOnly) {
			needsRepaint = true;
		}
		return (selection + delta) * 2 > helpPages.length;
	}

	/**
	 * Closes the in-match menu; play goes on from where it stood.
	 */
	static final void closeMenu() {
		menuOpen = false;
		menuPage = -1;
		selection = 0;
		needsRepaint = true;
	}

	/**
	 * Confirmation page: the question, then row 0 (text yesTextId) confirms and row 1 (Back) returns
	 * to the root page.
	 */
	static final void drawConfirmPage(int yesTextId, int questionId) {
		fonts[1].drawText(graphics, GameHelpers.wrapText(0, fonts[1], getString(questionId), 160, 2, 0), 88, 82, 3, 2);
		drawMenuRow(yesTextId, 116, selection == 0);
		drawMenuRow(18, 132, selection == 1);
	}

	/**
	 * Help page selection: its title and its text.
	 */
	static final void drawHelpMenu() {
		fonts[2].drawText(graphics, getString(helpPages[selection * 2]), 88, 66, 3, 2);
		fonts[1].drawText(graphics, GameHelpers.wrapText(0, fonts[1], getString(helpPages[selection * 2 + 1]), 160, 2, 0), 88, 78, 1, 2);
	}

	/**
	 * Root page of the in-match menu: the rows of menuItems, centred in the body.
	 */
	static final void drawMainMenu() {
		int count = menuItemCounts[0];
		for (int i = 0; i < count; i++) {
			drawMenuRow(menuItemText[menuItems[i]], 109 - count * 7 + i * 14, i == selection);
		}
	}

	/**
	 * Options page: one row per option with its state.
	 */
	static final void drawOptionsMenu() {
		for (int i = 0; i < menuItemCounts[1]; i++) {
			int y = 84 + i * 28;
			if (i == selection) {
				graphics.setColor(5513986);
				graphics.fillRect(0, y - 6, SCREEN_W, 13);
			}
			fonts[i == selection ? 2 : 1].drawText(graphics, getString(optionLabels[i * 2]), 13, y, 6, 2);
			fonts[i == selection ? 2 : 1].drawText(graphics, getString(isOptionEnabled(i) ? 25 : 26), 163, y, 10, 2);
		}
	}

	/**
	 * The game logo above the menu box.
	 */
	static final void drawTitleOverlay() {
		logoSprite.drawFrame(graphics, 0, 88, 26, 0, 0, 0);
	}

	/**
	 * Opens page page of the in-match menu with the cursor on row cursorRow (also opens the menu itself).
	 */
	static final void openMenuPage(int page, int a, int cursorRow) {
		menuOpen = true;
		menuPage = page;
		selection = cursorRow;
		needsRepaint = true;
	}

	/**
	 * Leaves the match for the main menu.
	 */
	static final void quitToTitle(boolean confirmed) {
		if (confirmed) {
			leaveMatch();
			screenId = -1;
			changeState(false, 5);
		}
	}

	/**
	 * Plays the match again from the start: the match set-up (loading state) runs anew.
	 */
	static final void resetLevel() {
		leaveMatch();
		changeState(false, 11);
	}

	/**
	 * Closes the menu and drops what the controls had running (kick charge, contest, aim).
	 */
	static final void leaveMatch() {
		closeMenu();
		chargeKey = -1;
		Player.contestState = 0;
		contestEnd = 0;
		kickMeterActive = false;
	}

	/**
	 * Root menu item: 0 resumes the match, any other opens its page (1 options, 2 help, 3, 4 and 6
	 * the confirmations).
	 */
	static final void selectMenuItem(int item) {
		if (item == 0) {
			closeMenu();
			return;
		}
		openMenuPage(item, -1, 0);
	}

}

