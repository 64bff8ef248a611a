/*
 * Starts the MIDlet, creates the GameCanvas and runs it on its own thread, and holds static
 * sound and text-table state that the engine shares. loadSound fills the sounds slots, and
 * playSound starts one clip while recording playingClip and lastPlayTime. pauseGame stores that
 * state through saveSoundState, and restoreSoundState brings it back: it restarts some game states
 * and replays the clip only if its clipDurations entry has not run out. loadStrings must run before
 * readString, because it fills stringOffsets and stringBytes, which readString cuts up by entry id.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* This is the entry point for the game , and initializes
* the controller glueing all the modules together
*/
public final class GloftRR07 extends MIDlet implements Runnable {

	public static int mode ;
	public static long lastPlayTime ;
	/**
	 * -1 means no clip is playing; otherwise it is an index into sounds and clipDurations.
	 */
	public static int playingClip = -1 ;
	static AudioClip[] sounds = new AudioClip[ 10 ];
	/**
	 * Milliseconds per clip index, compared against the time since lastPlayTime when resuming.
	 */
	public static final long[] clipDurations = new long [] { 35000, 19000, 1000, 1000, 4000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };
	public static boolean paused = false ;
	public static int pendingClip ;
	public static int savedMode = 1 ;
	public static GloftRR07 instance ;
	static GameCanvas gameEngine = null ;
	static Display display = null ;
	static int stringCount;
	static byte[] stringBytes;
	static int[] stringOffsets;

	public static final void resetSounds() {
		stopAllSounds();
	}

	public static final void stopAllSounds() {
		for (int i = 0; i < sounds.length; i++) {
			try {
				// An empty slot or a failing stop throws and is ignored, so the remaining slots
				// are still stopped.
				sounds[i].stop();
			}
			catch (Exception e) {
			}
		}
		playingClip = -1;
	}

	public static final void loadSound( int fileId, String rt, int slot) {
		try {
			byte[] buf = GameCanvas.readFile(fileId);
			// If the read or the construction fails, the slot keeps its previous clip.
			sounds[slot] = new AudioClip( 1, buf, 0, buf.length);
		}
		catch (Exception e) {
		}
	}

	public static final boolean playSound(int loopCount, int clip){
		// With option 0 off, nothing is stopped or started and false is returned.
		if(!GameCanvas.isOptionEnabled(0)) {
			return false ;
		}
		try {
			// Only one clip plays at a time, so the current one is stopped first.
			if (playingClip != -1) {
				sounds[playingClip].stop();
				playingClip = -1;
			}
			// Only loopCount 0 starts the clip; any other value just stops the current one, leaves
			// playingClip at -1 and still returns true.
			if (loopCount == 0) {
				playingClip = clip;
				lastPlayTime = System.currentTimeMillis();
				sounds[clip].play (1, 5);
			}
		} catch ( Exception e )	{
		}
		return true;
	}

	public final void run() {

	}

	public static final void pauseGame() {
		if(paused) {
			return ;
		}
		paused = true ;
		saveSoundState();
		GameCanvas.refreshScreen();
		// The pause menu appears only when interruptState is 0.
		if(GameCanvas.interruptState == 0){
			GameCanvas.showPauseMenu();
		}
	}

	public static final void saveSoundState() {
		System.currentTimeMillis();
		// In mode 1 nothing is stopped and no clip is remembered; otherwise the clip and mode are
		// kept for restoreSoundState.
		if ( mode != 1 ) {
			pendingClip = playingClip;
			savedMode = mode ;
			stopAllSounds();
		}
		else {
			pendingClip = -1;
		}
	}

	public static final void restoreSoundState() {
		// Returns at once unless pauseGame set paused, so a second resume does nothing.
		if(!paused) {
			return ;
		}
		paused = false ;
		GameCanvas.needsRepaint = true;
		if ( pendingClip != -1 ) {
			playingClip = pendingClip;
		}
		mode = savedMode ;
		// On resume, these game states are rebuilt through restartState.
		if (GameCanvas.gameState == 3 || GameCanvas.gameState == 12 || GameCanvas.gameState == 23 || GameCanvas.gameState == 25 || GameCanvas.gameState == 15 || GameCanvas.gameState == 14 || GameCanvas.gameState == 18 || ( GameCanvas.gameState == 17 && GameCanvas.stateTimer >= 30 ) || GameCanvas.gameState == 11 || GameCanvas.gameState == 5) {
			GameCanvas.stateInitialized = false ;
			GameCanvas.restartState();
		}
		if ( GameCanvas.gameState == 32 || GameCanvas.subState == 6 || GameCanvas.menuState == 9 || ( GameCanvas.gameState == 5 && ( GameCanvas.menuPage == 3 || GameCanvas.menuPage == 4 || GameCanvas.menuPage == 6))) {
			GameCanvas.needsRepaint = true;
			GameCanvas.repaintMode = 1;
		}
		GameCanvas.refreshScreen();
		// Clips 0 and 1 always resume. Other clips are dropped once their duration has passed:
		// clip 4, resumed 5000 ms after it started, exceeds its 4000 ms and is cleared.
		if ( (playingClip != -1) && ( System.currentTimeMillis() - lastPlayTime >= clipDurations[ playingClip ] ) && playingClip != 1 && playingClip != 0 ) {
			playingClip = -1;
		}
		if ( GameCanvas.gameState != 5 ) {
			// Passing mode as loopCount means the clip starts again only when mode is 0.
			playSound( mode, playingClip);
			// Setting this to 0 makes the next duration check treat the clip as long finished.
			lastPlayTime = 0L ;
		}
	}

	/**
	* Default constructor
	*/
	public GloftRR07() {
		instance = this ;
	}

	public final void startApp() {
		// startApp runs again after pauseApp, so the engine and both threads are created only on
		// the first call; later calls just resume.
		if ( display == null ) {
			display = Display.getDisplay( this );
		}
		if ( gameEngine == null ) {
			gameEngine = new GameCanvas();
			display.setCurrent ( gameEngine );
			new Thread( this ).start();
			new Thread( gameEngine ).start();
		}
		else {
			display.setCurrent ( gameEngine );
			gameEngine.resumeGame();
		}
	}

	public final void pauseApp() {
		gameEngine.pauseGame();
	}

	public final void destroyApp( boolean unconditional ) {
		if ( gameEngine != null ) {
			gameEngine.exitGame();
		}
		notifyDestroyed();
	}

	/**
	 * Reads an int count n, then n end offsets, then a byte blob whose length is the last offset.
	 * Entry 0 starts at offset 0.
	 */
	static final void loadStrings( String packPath, int entry, boolean preloadImages ) throws Exception {
		int i = 0 ;
		GameCanvas.loadResource(packPath);
		GameCanvas.open(entry);
		stringOffsets = null;
		stringBytes = null;
		stringCount = GameCanvas.readInt();
		if ( stringOffsets != null ) {
			stringOffsets = null;
		}
		// Slot 0 stays 0, so entry i spans stringOffsets[i] up to stringOffsets[i + 1].
		stringOffsets = new int[ stringCount + 1 ];
		for ( i = 1 ; i < stringCount + 1 ; i++ ) {
			stringOffsets[ i ] = GameCanvas.readInt();
		}
		if ( stringBytes != null ) {
			stringBytes = null;
		}
		stringBytes =  new byte[ stringOffsets[ stringCount ] ];
		GameCanvas.read( stringBytes, 0, stringBytes.length);
		if ( preloadImages ) {
			GameCanvas.loadImages();
		}
	}

	static final String readString(int textId) {
		try {
			// With offsets {0, 5, 5}, entry 0 has five bytes and entry 1 has none, so entry 1
			// returns null. An id out of range is caught and also returns null.
			int count = stringOffsets[ textId + 1 ] - stringOffsets[ textId ] ;
			if (count == 0) {
				return null ;
			}
			return new String( stringBytes, stringOffsets[ textId ], count, "ISO-8859-1" );
		}
		catch (Exception e) {
		}
		return null ;
	}
}
