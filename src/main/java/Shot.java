import javax.microedition.lcdui.Graphics;

/**
 * A shot (type 100, sprite set 21) fired by an Actor. Its owner adds it to entities group 5,
 * where it moves every frame until it hits a wall or a sprite (GameEngine.canSpawnAt fails; it
 * then reports GameEngine.notifyCollision) or has flown width pixels. It occupies a 5 x 5 box
 * centred on its position.
 */
public class Shot extends Sprite {

    /** Longest flight in pixels, 6/5 of the screen width, set by GameScreen. */
    public static short width;
    /** Steps per direction 0..7: 0 up, clockwise, so 2 is right and 6 left. */
    private static final byte[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final byte[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};
    private static final int SPEED = 6;

    public Actor source;
    private int flown;

    /**
     * @param x, y      where the source fires from
     * @param direction 0..7, see DX
     * @param range     the muzzle's distance ahead of x along the direction
     * @param kind      animation of set 21
     */
    public Shot(Actor source, short x, short y, byte direction, short range, byte kind) {
        super((byte) 100, (short) (x + DX[direction] * range), y);
        this.source = source;
        this.direction = direction;
        orientation = direction > 4 ? (byte) 2 : (byte) 3;
        solid = false;
        startAnimation(kind);
    }

    public int getCurrentData() {
        return -2 << 24 | (-2 & 0xFF) << 16 | 5 << 8 | 5;
    }

    public void update() {
        if (!game.canSpawnAt(this)) {
            game.notifyCollision(this);
            game.removeEntity(this, (byte) 5);
            return;
        }
        posX += DX[direction] * SPEED;
        posY += DY[direction] * SPEED;
        flown += SPEED;
        if (flown >= width) {
            game.removeEntity(this, (byte) 5);
            return;
        }
        advanceAnimation();
    }

    public void paint(Graphics g) {
        drawAt(0, 0);
    }
}
