import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated map object placed from level data; subclasses override the empty hooks.
 */
public class Sprite {

	protected AnimationSet animator;
	public int animIndex;
	public int animFrame;
	public boolean active;
	public short x, y;
	public boolean visible = true;
	public byte frameTicks;
	public byte subFrame;
	/**
	 * drawMode 2 together with frame type 1 mirrors the collision box in getFrameData.
	 */
	public byte drawMode = 3;		// 2 mirrors the frame's x offset
	public byte spriteFrame;
	protected static GameData gameState = null;
	/**
	 * Maps a spriteType to an animation set, where -1 means none. Types past the end of this table
	 * throw, except 100 and 101.
	 */
	private static byte[] typeToAnimIndex = new byte[]{-1, 14, 4, -1, -1, -1, -1, -1, -1, -1, 26, -1, 27, -1, 8, 9, -1, 20, -1, -1, 5, 16, -1, 15, -1, -1, 18, -1, -1, -1, 19, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 23, 29, -1, -1};
	public byte spriteType;
	public byte extra;
	public short collisionIndex = -1;
	public boolean collidable = true;
	protected byte defaultMode = 3;
	protected byte direction = 0;

	public static void setGameState(GameData state) {
		gameState = state;
	}

	public Sprite(int animSet) {
		this.animator = AnimationSet.create(animSet, 0);
		reset();
	}

	public final void reset() {
		this.animIndex = -1;
		this.animFrame = -1;
		this.active = false;
	}

	public final void startAnimation(int anim) {
		this.animIndex = anim;
		this.animFrame = 0;
		this.frameTicks = 0;
		this.subFrame = 0;
		this.active = true;
	}

	public final void setAnimation(int anim, int frame) {
		this.animIndex = anim;
		this.animFrame = frame;
		this.frameTicks = 0;
		this.subFrame = 0;
		this.active = false;
	}

	public final void renderFrame() {
		if (this.animIndex >= 0 && this.active) {
			this.animator.renderSprite(this, this.animIndex, this.animFrame);
		}
	}

	public final void addToGame(int what) {
		GameData.addSprite(this);
	}

	public final void drawAt(int dx, int dy) {
		if (!this.visible) {
			return;
		}
		this.animator.drawFrame(GameCanvas.graphics, this.x + dx, this.y + dy,
			this.animIndex, this.animFrame, this.drawMode, this.spriteFrame, (byte) 0);
	}

	public static void clearAnimCache() {
		AnimationSet.clearCache();
	}

	public void updateAnim() {
		this.animator.updateFrame(this.spriteFrame);
	}

	public int getFrameData() {
		try {
			int frame = this.animator.getFrame(this.animIndex, this.animFrame);
			byte frameType = this.animator.frameTypes[this.animator.getFrameIndex(this.animIndex, this.animFrame)];
			int unused = 0;
			if (frameType == 1 && this.drawMode == 2) {
				// Mirrors the x offset to -x - width, masked to a byte. For example, x=-2 with
				// width 10 becomes -8, so [-2,8) turns into [-8,2).
				frame = frame & 16777215 | (-(frame >> 24) - (frame >> 8 & 255) & 255) << 24;
			}
			return frame;
		} catch (Exception e) {
			return 0;
		}
	}

	public final int getAnimLength() {
		return this.animator.getLength(this.animIndex);
	}

	public final int getFrameBox() {
		return getFrameDataAt(this.animator.frameIndexOf(this));
	}

	public final int getFrameDataAt(int frameIndex) {
		int data = this.animator.getFrame(this.animIndex, frameIndex);
		byte frameType = this.animator.frameTypes[this.animator.getFrameIndex(this.animIndex, this.animFrame)];
		int unused = 0;
		if (frameType == 1 && this.drawMode == 2) {
			data = data & 16777215 | (-(data >> 24) - (data >> 8 & 255) & 255) << 24;
		}
		return data;
	}

	public boolean overlapsRect(int rx, int ry, int rw, int rh) {
		int frame = getFrameData();
		int sx = this.x + (frame >> 24);
		int sy = this.y + (byte) (frame >> 16);
		int relX = sx - rx;
		if ((relX > 0 || relX + (frame >> 8 & 255) > 0)
				&& (relX <= 0 || relX - (rw - 1) < 0)) {
			int relY = sy - ry;
			return (relY > 0 || relY + (frame & 255) > 0)
					&& (relY <= 0 || relY - (rh - 1) < 0);
		}
		return false;
	}

	public boolean intersects(Sprite other) {
		int a = getFrameData();
		int b = other.getFrameData();
		int ax1 = a >> 24;
		int ay1 = a >> 16 & 255;
		int ax2 = (a >> 8 & 255);
		int ay2 = a & 255;
		int bx1 = b >> 24;
		int by1 = b >> 16 & 255;
		int bx2 = b >> 8 & 255;
		int by2 = b & 255;
		return this.x + (ax1 + ax2) >= other.x + bx1
				&& this.x + ax1 <= other.x + (ax1 + bx2)
				&& this.y + (ay1 + ay2) >= other.y + by1
				&& this.y + ay1 <= other.y + (ay1 + by2);
	}

	public boolean collidesWithPlayer(Player player) {
		// Tests a 9×5 box around the player, from x-4 to x+4 and y-2 to y+2.
		return this.collidable && overlapsRect(player.x - 4, player.y - 2, 9, 5);
	}

	protected void readExtra(DataInputStream dis, Sprite[] allSprites,
			boolean skipSprite) throws IOException {
	}

	public static Sprite readSprite(DataInputStream dis, Sprite[] allSprites)
			throws IOException {
		boolean noAnim = false;
		Sprite sprite = null;
		byte type = dis.readByte();
		// Level coordinates are scaled by 3/4 with truncation: 160 gives 120, and 5 gives 3.
		short rawX = (short) (dis.readShort() * 3 / 4);
		short rawY = (short) (dis.readShort() * 3 / 4);
		int extraFrame = 0;
		// Sprites sit one pixel above the stored y.
		short y = (short) (rawY - 1);
		if (type == 15) {
			rawX -= 4;
		}
		switch (type) {
			case 2:
				sprite = new Spring(rawX, y);
				break;
			case 8:
				sprite = new Enemy(rawX, y);
				break;
			case 14:
				sprite = new Bonus(rawX, y);
				break;
			case 20:
				sprite = new Door(rawX, y);
				break;
			case 21:
				sprite = new Checkpoint(rawX, y);
				break;
			case 28:
				sprite = new Spike(rawX, y);
				break;
			case 0:
				sprite = new Platform(rawX, y);
				break;
			default:
				Sprite gen = new GenericSprite(type, rawX, y);
				sprite = gen;
				noAnim = gen.animator == null;
				break;
		}
		// readExtra runs before the null return, so the record's extra data is reached even for a
		// discarded sprite.
		sprite.readExtra(dis, allSprites, noAnim);
		if (noAnim) {
			return null;
		}
		return sprite;
	}

	public Sprite(byte type, short x, short y) {
		// Types 100 and 101 are tested first so the table is never indexed for them. When no set
		// applies, animator stays null.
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
			this.animator = AnimationSet.create(animSet, 0);
			reset();
		}
		this.spriteType = type;
		if (type == 2 || type == 20 || type == 10 || type == 45 || type == 15
				|| type == 17 || type == 1 || type == 14 || type == 44) {
			this.extra = -1;
		}
		this.x = x;
		this.y = y;
	}

	public boolean interact(int dir, Checkpoint checkpoint) {
		return false;
	}

	public void update(int dir) {
	}

	public void draw(Graphics g) {
	}

	public void tick() {
	}

	public void onAdded() {
	}

	public boolean isDone() {
		return false;
	}
}
