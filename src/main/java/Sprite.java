/*
 * Keeps a game object's position, animation cell and drawing state, and drives its animation and
 * drawing through a shared SpriteSet. Collision boxes come from the current frame's tag, packed
 * into one int: a signed x offset in the top byte, a signed y offset in the next byte, then width
 * and height. The static read builds the subclass for each map record and lets it read its own
 * extra state. setGame must run before subclasses use the static game reference.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	protected SpriteSet sheet;
	public int cellX;
	public int cellY;
	public boolean placed;
	public short posX, posY;
	public boolean visible = true;
	public byte loopsPlayed;
	public byte subFrame;
	/**
	 * orientation 2 together with frame type 1 mirrors the collision box in getCurrentData.
	 */
	public byte orientation = 3;		// 2 mirrors the frame's x offset
	public byte variant;
	protected static GameEngine game = null;
	/**
	 * Indexed by sprite type; -1 means the type has no animation set, so the constructor leaves
	 * sheet null.
	 */
	private static byte[] typeToAnimIndex = new byte[]{-1, 14, 4, -1, -1, -1, -1, -1, -1, -1, 26, -1, 27, -1, 8, 9, -1, 20, -1, -1, 5, 16, -1, 15, -1, -1, 18, -1, -1, -1, 19, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 23, 29, -1, -1};
	public byte type;
	public byte slot;
	public short uid = -1;
	public boolean solid = true;
	protected byte defaultMode = 3;
	protected byte direction = 0;
	public byte stepExtra = 0;	// fall step of Creature2, 0 while resting

	public static void setGame(GameEngine state) {
		game = state;
	}

	public Sprite(int animSet) {
		this.sheet = SpriteSet.acquire(animSet, 0);
		reset();
	}

	public final void reset() {
		this.cellX = -1;
		this.cellY = -1;
		this.placed = false;
	}

	/**
	 * Sets placed, so advanceAnimation steps this animation from frame 0.
	 */
	public final void startAnimation(int anim) {
		this.cellX = anim;
		this.cellY = 0;
		this.loopsPlayed = 0;
		this.subFrame = 0;
		this.placed = true;
	}

	/**
	 * Clears placed, so advanceAnimation leaves this frame fixed until startAnimation runs.
	 */
	public final void setCell(int anim, int frame) {
		this.cellX = anim;
		this.cellY = frame;
		this.loopsPlayed = 0;
		this.subFrame = 0;
		this.placed = false;
	}

	public final void advanceAnimation() {
		if (this.cellX >= 0 && this.placed) {
			this.sheet.advance(this, this.cellX, this.cellY);
		}
	}

	public final void notifyAnimationEnd(int setIndex) {
		GameEngine.updateEntity(this);
	}

	public final void drawAt(int dx, int dy) {
		if (!this.visible) {
			return;
		}
		this.sheet.paint(GameScreen.graphics, this.posX + dx, this.posY + dy,
			this.cellX, this.cellY, this.orientation, this.variant, (byte) 0);
	}

	public static void clearSprites() {
		SpriteSet.releaseUnused();
	}

	public void dispose() {
		this.sheet.release(this.variant);
	}

	/**
	 * Returns the packed box, or 0 (an empty box at the origin) if the frame lookup throws.
	 */
	public int getCurrentData() {
		try {
			int frame = this.sheet.frameTag(this.cellX, this.cellY);
			byte frameType = this.sheet.frameFlags[this.sheet.frameIdAt(this.cellX, this.cellY)];
			int unused = 0;
			if (frameType == 1 && this.orientation == 2) {
				// Mirrors the x offset around the origin: the new offset is -offset - width, kept
				// in the top byte. For example, offset -3 and width 10 give 3 - 10 = -7, so the
				// box spans -7..3 instead of -3..7.
				frame = frame & 16777215 | (-(frame >> 24) - (frame >> 8 & 255) & 255) << 24;
			}
			return frame;
		} catch (Exception e) {
			return 0;
		}
	}

	public final int getAnimLength() {
		return this.sheet.frameCount(this.cellX);
	}

	public final int getFrameBox() {
		return getFrameDataAt(this.sheet.nextFrame(this));
	}

	public final int getFrameDataAt(int frameIndex) {
		int data = this.sheet.frameTag(this.cellX, frameIndex);
		// The frame type comes from the current cell, not from frameIndex, so mirroring follows
		// the frame being shown.
		byte frameType = this.sheet.frameFlags[this.sheet.frameIdAt(this.cellX, this.cellY)];
		int unused = 0;
		if (frameType == 1 && this.orientation == 2) {
			data = data & 16777215 | (-(data >> 24) - (data >> 8 & 255) & 255) << 24;
		}
		return data;
	}

	public boolean collidesWith(int rx, int ry, int rw, int rh) {
		int frame = getCurrentData();
		int sx = this.posX + (frame >> 24);
		int sy = this.posY + (byte) (frame >> 16);
		int relX = sx - rx;
		// The box spans sx..sx+width; it overlaps when it starts left of rx and reaches past it,
		// or starts inside rx..rx+rw-2. For example, sx=8, rx=10, width 4 gives relX -2, and -2 +
		// 4 > 0 counts as overlap.
		if ((relX > 0 || relX + (frame >> 8 & 255) > 0)
				&& (relX <= 0 || relX - (rw - 1) < 0)) {
			int relY = sy - ry;
			return (relY > 0 || relY + (frame & 255) > 0)
					&& (relY <= 0 || relY - (rh - 1) < 0);
		}
		return false;
	}

	public boolean collidesWith(Sprite other) {
		int a = getCurrentData();
		int b = other.getCurrentData();
		int ax1 = a >> 24;
		int ay1 = (byte) (a >> 16);
		int aw = (a >> 8 & 255);
		int ah = a & 255;
		int bx1 = b >> 24;
		int by1 = (byte) (b >> 16);
		int bw = b >> 8 & 255;
		int bh = b & 255;
		// All four comparisons are inclusive, so boxes that only touch at an edge count as
		// colliding.
		return this.posX + (ax1 + aw) >= other.posX + bx1
				&& this.posX + ax1 <= other.posX + (bx1 + bw)
				&& this.posY + (ay1 + ah) >= other.posY + by1
				&& this.posY + ay1 <= other.posY + (by1 + bh);
	}

	public boolean collidesWithPlayer(Player player) {
		// Tests a 9 by 5 box spanning posX-4..posX+4 and posY-2..posY+2; non-solid sprites never
		// collide with the player.
		return this.solid && collidesWith(player.posX - 4, player.posY - 2, 9, 5);
	}

	protected void readState(DataInputStream dis, Sprite[] allSprites,
			boolean skipSprite) throws IOException {
	}

	public static Sprite read(DataInputStream dis, Sprite[] allSprites)
			throws IOException {
		boolean noAnim = false;
		Sprite sprite = null;
		byte type = dis.readByte();
		// Stored coordinates are scaled by 3/4, so 100 becomes 75; y is then moved up one pixel.
		short rawX = (short) (dis.readShort() * 3 / 4);
		short rawY = (short) (dis.readShort() * 3 / 4);
		int extraFrame = 0;
		short y = (short) (rawY - 1);
		if (type == 15) {
			rawX -= 4;
		}
		switch (type) {
			case 2:
				sprite = new Monster(rawX, y);
				break;
			case 8:
				sprite = new Hero(rawX, y);
				break;
			case 14:
				sprite = new Ladder(rawX, y);
				break;
			case 20:
				sprite = new Creature2(type, rawX, y);
				break;
			case 21:
				sprite = new Collectible(rawX, y);
				break;
			case 28:
				sprite = new Player(rawX, y);
				break;
			case 0:
				sprite = new Creature(rawX, y);
				break;
			default:
				sprite = new Creature2(type, rawX, y);
				// Only the default branch can discard a sprite, when its type has no animation
				// set.
				noAnim = sprite.sheet == null;
				break;
		}
		// readState runs before the null return, so the record's extra data is reached even for a
		// discarded sprite.
		sprite.readState(dis, allSprites, noAnim);
		if (noAnim) {
			return null;
		}
		return sprite;
	}

	public Sprite(byte type, short x, short y) {
		// Types 100 and 101 are tested first so the table is never indexed for them. When no set
		// applies, sheet stays null.
		if (type == 100 || type == 101 || typeToAnimIndex[type] != -1) {
			int animSet = -1;
			switch (type) {
				case 100:
					animSet = 21;
					break;
				case 101:
					animSet = 22;
					break;
				default:
					animSet = typeToAnimIndex[type];
					break;
			}
			this.sheet = SpriteSet.acquire(animSet, 0);
			reset();
		}
		this.type = type;
		// These types start with slot -1; all other types keep the default of 0.
		if (type == 2 || type == 20 || type == 10 || type == 45 || type == 15
				|| type == 17 || type == 1 || type == 14 || type == 44) {
			this.slot = -1;
		}
		this.posX = x;
		this.posY = y;
	}

	public boolean saveState(int dir, Collectible checkpoint) {
		return false;
	}

	public void restoreState(int dir) {
	}

	public void paint(Graphics g) {
	}

	public void update() {
	}

	public void onStateChanged() {
	}

	public boolean alwaysUpdate() {
		return false;
	}
}
