/**
 * A sprite with a will of its own: facing and state bits, health and the hooks GameEngine calls on
 * heroes, players, party members and Creature2 objects. The defaults here serve subclasses that do
 * not override them.
 */
public class Actor extends Sprite {

	/**
	 * 1 facing left, 2 facing right, 128 not relinked as a follower, 256 crouched, 512 attack
	 * scheduled, 2048 copied to followers. Set from the start: 128 (Hero clears it).
	 */
	public int stateBits = 128;
	public short health;
	public boolean dead;
	/** Held or captured. */
	public boolean stuck;
	/** Alerted for this frame: the overlay effect is drawn. */
	public boolean enabled;
	/** Revealed for good: always drawn. Set by applyStun. */
	public boolean forced;
	/** Overlay drawn at (posX-2, posY-5) in place of the actor; the owner ticks it. */
	public Sprite effect;
	/** Pixels per walking step. */
	public byte speed;
	/** When the death animation is over, the time after which event 9 removes the actor. */
	public long deathTimer = -1L;
	public long timer = -1L;
	public long timeout = -1L;
	/** Last byte of a Hero record, third of a Player record; nothing reads it. */
	public byte layer;

	public Actor(byte type, short x, short y) {
		super(type, x, y);
	}

	public boolean hasFlag(int bit) {
		return (stateBits & bit) != 0;
	}

	public void setFlag(int bit) {
		stateBits |= bit;
	}

	public void clearFlag(int bit) {
		stateBits &= ~bit;
	}

	public void applyStun() {
		forced = true;
	}

	/**
	 * Starts state, so that cellX is state afterwards.
	 */
	public void setState(byte state) {
		startAnimation(state);
	}

	/**
	 * The y of the top of the current frame box.
	 */
	public int getTopY() {
		return posY + (byte) (getCurrentData() >> 16);
	}

	/**
	 * A living actor accepts a shot whose 5 x 5 box, centred on the shot's position, overlaps its
	 * frame box, by the same test GameEngine.canSpawnAt stops the shot with.
	 */
	public boolean accepts(Shot shot) {
		return !dead && collidesWith(shot);
	}

	/**
	 * Loses dmg health; the fatal hit marks the actor dead and posts event 8 once.
	 */
	public void applyHit(Sprite src, short dmg) {
		if (dead) return;
		health -= dmg;
		if (health > 0) return;
		dead = true;
		game.handleEvent(this, (byte) 8);
	}

	/**
	 * Damage dealt by this actor's shots.
	 */
	public short damage() {
		return 1;
	}

	public void tryRetreat() {
	}

	public void refreshState() {
	}

	public void dispose() {
		if (effect != null) {
			effect.dispose();
			effect = null;
		}
		super.dispose();
	}
}
