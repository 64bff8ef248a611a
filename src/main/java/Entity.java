/*
 * Base class of every unit and of the ball: world position, screen position, facing and index.
 */
class Entity {

	/**
	 * One flag byte per slot, 8192 in all. Unit.initGame creates it and every round start clears
	 * every byte.
	 */
	static byte[] stateFlags;
	/**
	 * Route kept between frames; each world reset drops it.
	 */
	static Object cachedPath;

	/**
	 * World position in fixed point: x across the pitch (-29629..32531, centre 1451), y along it
	 * (try lines at 50645 and 150229).
	 */
	int posX, posY;
	/**
	 * Screen position in pixels, projected from the world position each frame (Unit.updateFrame
	 * for units, GameHelpers.updateBall for the ball).
	 */
	int screenX, screenY;
	/**
	 * 8-way facing 0..7: 0 is +x, counter-clockwise; 2 and 6 are the two directions of play.
	 */
	int direction;
	/**
	 * Slot 0..14 of a unit within its side.
	 */
	int index;

	/**
	 * Per-frame animation step. Unit overrides it to advance its cell and raise frame events. The
	 * plain ball needs nothing here: GameHelpers.updateBall advances the ball's frame
	 * (ballAnimFrame) just before it calls this, and drawBall wraps it into the current row.
	 */
	void updateAnimation() {
	}
}
