import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member (map type 0, entities group 2): the creature the player steers and switches
 * between with *, while the others walk after the leader through GameEngine's history ring.
 *
 * <p>Map record. After the header that Sprite.read reads (s8 type = 0, s16 x, s16 y), readState
 * reads five bytes, always all five:
 * <pre>
 *   u8 mode       0..5, see below; it also picks the sprite set
 *   u8 flags      bit 0 (value 1): faces left, otherwise right; the other bits are 0
 *   s8 health     health at the start of the stage, at most maxHealth
 *   s8 maxHealth  greater than 0
 *   s8 moveSpeed  pixels per walking step (2 is normal); heroes also add it up as the party's
 *                 threat
 * </pre>
 * Sprite set by mode: 0 → 1, 1 → 6, 2 → 10, 3 → 10, 4 → 13, 5 → 24. Each set holds the
 * animations 0 walk, 1 use (played once, with the end callback), 2 stand, 3 crouch, 4 hurt (once,
 * with the end callback), 5 die (once, ending on its last frame), 6 cower, 7 jump or fall, 8
 * climb. The frame box is the body, its bottom row at posY.
 *
 * <p>Every mode walks (keys 4 and 6), crouches while 8 is held, jumps (2, forward while walking),
 * rides a ladder (type 14) with the members beside it when it steps onto the ladder's foot or
 * top (the Ladder moves and draws them), and can be switched to (*). The use key (5) does what
 * the mode can do; 1 and 3 turn left or right first and then use:
 * <pre>
 *   0  grabs a box (type 1) by walking into it, then drags or pushes it along; 5 lets go
 *   1  throws a coin (type 17, one of the coins collected) that startles the heroes where it lands
 *   2  shoots; each shot costs one gem (the HUD shows gems for this mode)
 *   3  captures the hero it stands at; the capture counts in counters[3]
 *   4  uses the monster or bomb it touches (runActions marks it): the monster strikes away from
 *      it and the heroes ahead notice; the bomb's fuse is lit
 *   5  (the second party of stage 4) roars: heroes and players in its line of sight retreat, and
 *      the members in front of it cower for 4.5 s
 * </pre>
 * A fallen member posts event 8 at once and event 9 three seconds later. When no member is left
 * alive, the last one instead counts in counters[4], which ends the stage as a failure.
 */
public class Creature extends Actor {

	/** Drawn by runActions above the monster or bomb the selected member can use. */
	public static Sprite marker = null;
	/** Keeps the coin set (20) loaded in a stage with a thrower. */
	public static Sprite spare = null;
	/** Freed by GameEngine at every stage end like the other two; Creature creates none. */
	public static Sprite effectSprite = null;

	/** Sprite set of each mode. */
	private static final byte[] SETS = {1, 6, 10, 10, 13, 24};
	/** The action of each setPowerups hint bit. */
	private static final byte[] HINTED = {5, 6, 3, 4, 2, 8, 10};

	public byte mode;
	public short maxHealth;
	public byte moveSpeed;
	/** Walking keys held: 1 left, 2 right. */
	public int flags;
	/** Set while a monster or bomb to use is at hand; runActions then marks it. */
	public boolean hasTarget;
	/** Set while cowering: relinkEntity leaves the member alone. */
	public boolean inactive;
	/** Set while the use animation plays. */
	public boolean attacking;
	/** Place in the ladder chain, -1 when not climbing. */
	public byte climbing = -1;
	/** The hero being captured. */
	public Hero victim;
	public Ladder ladder;

	private Creature2 held;
	private Sprite partner;
	private boolean airborne;
	private boolean walking;
	private int vy;
	private int jumpDx;
	private boolean lost;

	public Creature(short x, short y) {
		super((byte) 0, x, y);
		clearFlag(128);
		setFlag(2);
	}

	protected void readState(DataInputStream dis, Sprite[] sprites, boolean noSprite) throws IOException {
		mode = (byte) dis.read();
		int bits = dis.read();
		health = (short) dis.readByte();
		maxHealth = (short) dis.readByte();
		moveSpeed = dis.readByte();
		sheet = SpriteSet.acquire(SETS[mode], 0);
		face((bits & 1) > 0);
		if (mode == 1 && spare == null) {
			spare = new Sprite(20);
		}
		setState((byte) 2);
	}

	public boolean saveState(int slot, Collectible trigger) {
		if (dead) {
			return false;
		}
		game.pendingSlots[slot] = new short[] {uid, posX, posY, health, (short) (hasFlag(1) ? 1 : 0)};
		return true;
	}

	public void restoreState(int slot) {
		short[] saved = game.pendingSlots[slot];
		if (saved[0] != uid) {
			return;
		}
		posX = saved[1];
		posY = saved[2];
		health = saved[3];
		face(saved[4] == 1);
	}

	//--------------------------------------------------------------------------------------------
	// Input (selected member only)

	public void queueAction(int action) {
		if (dead || climbing != -1 || timer != -1L) {
			return;
		}
		// Doing one of the actions a hint shows (setPowerups) completes the hint.
		for (int i = 0; i < HINTED.length; i++) {
			if (HINTED[i] == action && (game.powerups & 1 << i) != 0) {
				game.handleEvent(this, (byte) 6);
			}
		}
		switch (action) {
			case 5:
			case 6:
				face(action == 5);
				if (!hasFlag(256)) {
					flags = action == 5 ? 1 : 2;
					if (!airborne) {
						game.trackHistory((byte) action, this, posX, posY);
					}
				}
				break;
			case 3:
				if (airborne) {
					break;
				}
				// Up on a ladder climbs it (hit 17 starts the chain) instead of jumping.
				if (game.collectSprites(posX, posY - 1, 1, 1, (byte) 14) > 0) {
					game.handleHit((Ladder) game.spriteBuffer[0], (byte) 17);
				} else if (hasFlag(256)) {
					standUp();
				} else if (tryJumpBy(walkStep())) {
					game.trackHistory((byte) 3, this, posX, posY);
				}
				break;
			case 4:
				if (airborne || hasFlag(256)) {
					break;
				}
				flags = 0;
				setFlag(256);
				setState((byte) 3);
				game.trackHistory((byte) 4, this, posX, posY);
				break;
			case 2:
				use();
				break;
			case 8:
			case 10:
				face(action == 8);
				use();
				break;
			default:
				break;
		}
	}

	/**
	 * A key was released: walking and crouching end.
	 */
	public void onEvent(int action) {
		if (action == 5 || action == 6) {
			int bit = action == 5 ? 1 : 2;
			if ((flags & bit) != 0) {
				flags &= ~bit;
				if (!dead && !airborne) {
					game.trackHistory((byte) -action, this, posX, posY);
				}
			}
		} else if (action == 4 && hasFlag(256)) {
			standUp();
		}
	}

	/** Drops the held keys, as after a pause. */
	public void resetFlags() {
		flags = 0;
		if (hasFlag(256) && !dead) {
			standUp();
		}
	}

	public void resetToIdle() {
		flags = 0;
		walking = false;
		clearFlag(256);
		if (!dead && !airborne && climbing == -1 && timer == -1L) {
			setState((byte) 2);
		}
	}

	/** Jumps, forward while walking. */
	public void tryJump() {
		tryJumpBy(walkStep());
	}

	//--------------------------------------------------------------------------------------------
	// Switching

	public boolean isReady() {
		return !dead && health > 0 && !airborne && climbing == -1 && timer == -1L && !attacking;
	}

	public boolean isAlive() {
		return !dead && health > 0;
	}

	/** Becomes a follower. */
	public void sleep() {
		flags = 0;
		walking = false;
		endInteraction();
		idle();
	}

	/** Becomes the leader. */
	public void wake() {
		flags = 0;
		walking = false;
		if (!dead) {
			idle();
		}
	}

	/** Lets go of a box and forgets the monster or bomb at hand. */
	public void endInteraction() {
		held = null;
		partner = null;
		hasTarget = false;
	}

	//--------------------------------------------------------------------------------------------
	// Update

	public void update() {
		advanceAnimation();
		if (dead) {
			if (deathTimer != -1L && deathTimer < GameEngine.currentTime) {
				deathTimer = -1L;
				if (othersAlive()) {
					game.handleEvent(this, (byte) 9);
				} else if (!lost) {
					lost = true;
					game.incrementCounter((byte) 4);
				}
			}
			return;
		}
		if (climbing != -1) {
			return;
		}
		if (timer != -1L) {
			if (timer > GameEngine.currentTime) {
				return;
			}
			timer = -1L;
			inactive = false;
			idle();
		}
		if (airborne) {
			fall();
			return;
		}
		if (game.groundY(this) > posY) {
			startFalling(0);
			return;
		}
		if (this == game.entities[2][game.selectedIndex]) {
			lead();
		} else {
			follow();
		}
	}

	private void lead() {
		if (partner != null) {
			int box = getCurrentData();
			if (!partner.collidesWith(posX + (box >> 24) - 15, posY + (byte) (box >> 16), (box >> 8 & 0xFF) + 30, box & 0xFF)) {
				partner = null;
			}
		}
		hasTarget = partner != null;
		if ((flags & 3) != 0 && !hasFlag(256) && !attacking && walk(walkStep())) {
			setWalking();
		} else {
			idle();
		}
	}

	/**
	 * Walks to the oldest history entry on this row that it has not done yet and repeats it there;
	 * with none left, keeps 20 px per place in line behind the leader and relinks on arrival.
	 */
	private void follow() {
		if (attacking) {
			return;
		}
		Creature lead = (Creature) game.entities[2][game.selectedIndex];
		short hx = game.historyX(this, (byte) 0);
		int goal;
		if (hx != -1) {
			goal = hx;
		} else if (Math.abs(lead.posY - posY) <= 4 && !lead.dead) {
			goal = lead.posX + (lead.hasFlag(1) ? 20 : -20) * direction;
		} else {
			walking = false;
			idle();
			return;
		}
		int d = goal - posX;
		if (d > moveSpeed || d < -moveSpeed) {
			clearFlag(256);
			face(d < 0);
			if (walk(d < 0 ? -moveSpeed : moveSpeed)) {
				walking = true;
				setWalking();
			} else {
				walking = false;
				idle();
			}
			return;
		}
		idle();
		if (hx != -1) {
			byte i = game.matchHistory(this, true, true);
			if (i >= 0) {
				if (game.historyKinds[i] == 3) {
					if (hasFlag(256)) {
						clearFlag(256);
						idle();
					} else {
						int next = game.historyX(this, (byte) 0);
						if (next == -1) {
							next = lead.posX;
						}
						tryJumpBy(next > posX + moveSpeed ? moveSpeed : next < posX - moveSpeed ? -moveSpeed : 0);
					}
				} else if (game.historyKinds[i] == 4) {
					setFlag(256);
					setState((byte) 3);
				}
			}
		} else if (walking) {
			game.relinkEntity(this, lead, posX);
		}
		walking = false;
	}

	/**
	 * One step sideways; a held box moves along, the one ahead first.
	 *
	 * @return false when blocked
	 */
	private boolean walk(int dx) {
		if (held == null) {
			if (!fits(dx, 0)) {
				return false;
			}
			moveBy(dx, 0);
			return true;
		}
		int box = held.getCurrentData();
		if (!game.isFree(held, held.posX + (box >> 24) + dx, held.posY + (byte) (box >> 16), (box >> 8 & 0xFF) - 1, (box & 0xFF) - 1, true)) {
			return false;
		}
		Creature2 item = held;
		if ((item.posX > posX) == (dx > 0)) {
			item.moveBy(dx, 0);
			if (!fits(dx, 0)) {
				item.moveBy(-dx, 0);
				return false;
			}
			moveBy(dx, 0);
		} else {
			if (!fits(dx, 0)) {
				return false;
			}
			moveBy(dx, 0);
			item.moveBy(dx, 0);
		}
		return true;
	}

	private void fall() {
		if (jumpDx != 0 && fits(jumpDx, 0)) {
			moveBy(jumpDx, 0);
		}
		if (vy < 0) {
			if (fits(0, vy)) {
				moveBy(0, vy);
			} else {
				vy = 0;
			}
			vy++;
			return;
		}
		short ground = game.groundY(this);
		if (ground > posY) {
			moveBy(0, Math.min(vy, ground - posY));
			if (vy < 8) {
				vy++;
			}
			return;
		}
		airborne = false;
		vy = 0;
		jumpDx = 0;
		if (game.snapToGround(this)) {
			game.handleEvent(this, (byte) 0);
		}
		idle();
		// Leaving a ladder chain ends when the member lands.
		if (ladder != null) {
			game.removeFromChain(this);
			ladder = null;
		}
	}

	private boolean tryJumpBy(int dx) {
		if (dead || airborne || climbing != -1 || !fits(0, -1)) {
			return false;
		}
		startFalling(dx);
		vy = -7;
		return true;
	}

	private void startFalling(int dx) {
		airborne = true;
		vy = 0;
		jumpDx = dx;
		if (held != null) {
			game.handleEvent(this, (byte) 4);
		}
		setState((byte) 7);
	}

	/** Moves within the map and posts event 0 when the position changed. */
	private void moveBy(int dx, int dy) {
		short oldX = posX;
		short oldY = posY;
		posX = (short) Math.max(0, Math.min(posX + dx, game.viewport.widthPx));
		posY = (short) Math.max(0, Math.min(posY + dy, game.viewport.heightPx));
		if (posX != oldX || posY != oldY) {
			game.handleEvent(this, (byte) 0);
		}
	}

	/** True if the frame box moved by (dx, dy) is free of walls and solid items. */
	private boolean fits(int dx, int dy) {
		int box = getCurrentData();
		return game.isFree(this, posX + (box >> 24) + dx, posY + (byte) (box >> 16) + dy, (box >> 8 & 0xFF) - 1, (box & 0xFF) - 1, true);
	}

	private int walkStep() {
		if ((flags & 3) == 0) {
			return 0;
		}
		return hasFlag(1) ? -moveSpeed : moveSpeed;
	}

	private void face(boolean left) {
		if (left) {
			clearFlag(2);
			setFlag(1);
			orientation = 2;
		} else {
			clearFlag(1);
			setFlag(2);
			orientation = 3;
		}
	}

	private void standUp() {
		clearFlag(256);
		idle();
		game.trackHistory((byte) 3, this, posX, posY);
	}

	private void setWalking() {
		if (cellX != 0) {
			setState((byte) 0);
		}
	}

	/** Stands or crouches, unless the use or hurt animation is still playing. */
	private void idle() {
		if ((cellX == 1 || cellX == 4) && placed) {
			return;
		}
		byte state = hasFlag(256) ? (byte) 3 : (byte) 2;
		if (cellX != state) {
			setState(state);
		}
	}

	public void onStateChanged() {
		if (cellX == 1) {
			attacking = false;
		}
		if ((cellX == 1 || cellX == 4) && !dead) {
			idle();
		}
	}

	//--------------------------------------------------------------------------------------------
	// Abilities

	private void use() {
		if (attacking || airborne) {
			return;
		}
		switch (mode) {
			case 0:
				if (held != null) {
					game.handleEvent(this, (byte) 4);
				}
				return;
			case 1: {
				if (game.coinsCollected <= 0) {
					return;
				}
				game.coinsCollected--;
				Creature2 coin = new Creature2((byte) 17, posX, posY);
				coin.placeAt(this);
				game.addEntity(coin, (byte) 0);
				break;
			}
			case 2: {
				if (game.gemsCollected <= 0) {
					return;
				}
				game.gemsCollected--;
				Shot shot = new Shot(this, posX, (short) (getTopY() + 4), hasFlag(1) ? (byte) 6 : (byte) 2,
						(short) 8, (byte) 0);
				game.addEntity(shot, (byte) 5);
				break;
			}
			case 3: {
				int n = game.collectSprites(hasFlag(1) ? posX - 24 : posX, posY - 10, 24, 10, (byte) 8);
				Sprite[] found = game.spriteBuffer;
				Hero hero = null;
				for (int i = 0; i < n && hero == null; i++) {
					if (((Hero) found[i]).isAlive()) {
						hero = (Hero) found[i];
					}
				}
				if (hero == null) {
					return;
				}
				victim = hero;
				hero.startGrab(this);
				break;
			}
			case 4:
				if (partner == null) {
					return;
				}
				if (partner.type == 44) {
					((Creature2) partner).startTimer();
				} else {
					((Monster) partner).tryAttack(this, false);
					game.triggerEntityTouch(this);
				}
				partner = null;
				hasTarget = false;
				break;
			default:
				game.startAttack(this);
				game.applyKnockback(this, 0);
				break;
		}
		attacking = true;
		setState((byte) 1);
	}

	/** Walking into a box (touchItems): mode 0 takes hold of it. */
	public void grab(Creature2 box) {
		if (mode == 0 && held == null) {
			held = box;
		}
	}

	public boolean isGrabbed() {
		return held != null;
	}

	public boolean holdsItem(Sprite item) {
		return held == item;
	}

	public void releaseGrab() {
		held = null;
	}

	/** Touching an idle monster or an unarmed bomb (touchItems): mode 4 can use it. */
	public void interactWith(Sprite item) {
		if (mode == 4) {
			partner = item;
			hasTarget = true;
		}
	}

	/** The captured hero finished its capture animation alive. */
	public void finishGrab() {
		victim = null;
		game.incrementCounter((byte) 3);
	}

	/** The hero being captured died. */
	public void cancelGrab() {
		victim = null;
	}

	/** Cowers for ms milliseconds (applyKnockback). */
	public void setTimer(int ms) {
		if (dead || climbing != -1 || airborne) {
			return;
		}
		timer = GameEngine.currentTime + ms;
		inactive = true;
		flags = 0;
		attacking = false;
		setState((byte) 6);
	}

	//--------------------------------------------------------------------------------------------
	// Ladder chain

	public void attachToLadder(Ladder l) {
		ladder = l;
		if (!l.members.contains(this)) {
			l.members.addElement(this);
		}
		climbing = (byte) l.members.indexOf(this);
		flags = 0;
		walking = false;
		held = null;
		clearFlag(256);
		setState((byte) 8);
	}

	/** Leaves the ladder; removeFromChain follows on landing. */
	public void startFall() {
		climbing = -1;
		startFalling(0);
	}

	public boolean isClimbing() {
		return climbing != -1;
	}

	//--------------------------------------------------------------------------------------------
	// Health

	public boolean accepts(Shot shot) {
		return climbing == -1 && super.accepts(shot);
	}

	public void applyHit(Sprite src, short dmg) {
		if (dead) {
			return;
		}
		health -= dmg;
		if (health > 0) {
			if (!airborne && !attacking && timer == -1L) {
				setState((byte) 4);
			}
			return;
		}
		health = 0;
		dead = true;
		flags = 0;
		attacking = false;
		endInteraction();
		for (int i = 0; i < game.entityCounts[1]; i++) {
			((Hero) game.entities[1][i]).releaseTarget(this);
		}
		setState((byte) 5);
		deathTimer = GameEngine.currentTime + 3000L;
		game.handleEvent(this, (byte) 8);
	}

	/** A blast (handleHit 1) near this member: 8 damage, 2 less per full 16 px away. */
	public void onHit(Creature2 src) {
		if (dead || climbing != -1) {
			return;
		}
		applyHit(src, (short) (8 - ((Math.abs(posX - src.posX) / 16) << 1)));
	}

	public short damage() {
		return 4;
	}

	private boolean othersAlive() {
		for (int i = 0; i < game.entityCounts[2]; i++) {
			if (game.entities[2][i] != this && ((Creature) game.entities[2][i]).isAlive()) {
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------------------------
	// Drawing

	public void paint(Graphics g) {
		drawAt(0, 0);
	}

	/** Marks the monster or bomb at hand (called by GameScreen in world coordinates). */
	public void runActions() {
		if (partner == null) {
			return;
		}
		if (marker == null) {
			marker = new Sprite(12);
		}
		marker.setCell(3, 0);
		marker.drawAt(partner.posX, partner.posY + (byte) (partner.getCurrentData() >> 16) - 2);
	}
}
