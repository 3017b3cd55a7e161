import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A ladder (map type 14, group 0, sprite set 8 drawn with animation 0 frame 0) that carries the
 * party between its foot (x, y) and its top (x, y - height).
 *
 * <p>Map record. After the header that Sprite.read reads (s8 type = 14, s16 x, s16 y), readState
 * reads two bytes:
 * <pre>
 *   s16 height    1..127 pixels (world pixels, not scaled like x and y) from foot to top
 * </pre>
 * Its box, 16 px wide centred on x from the top to the foot, replaces the set's frame box. A party
 * member that presses up while it overlaps the box sends handleHit 17 (Creature.queueAction): GameEngine
 * attaches it and the members on its row, and each adds itself to members. The ladder then moves
 * its members 3 px per frame to x and to the far end (the top when they are nearer the foot),
 * posting event 0 for each, draws the ones that are climbing, and at the end sends handleHit 18,
 * which makes every member startFall. A member that has landed calls GameEngine.removeFromChain,
 * and the last one out clears the chain.
 */
public class Ladder extends Creature2 {

    public Vector members = new Vector();
    private short height;
    private int targetY;
    private int carriedY;
    private boolean carrying;
    /** Set from arrival until the last member has landed. */
    private boolean arrived;

    public Ladder(short x, short y) {
        super((byte) 14, x, y);
    }

    protected void readState(DataInputStream dis, Sprite[] readSoFar, boolean discard) throws IOException {
        height = dis.readShort();
    }

    public int getCurrentData() {
        return -8 << 24 | (-height & 0xFF) << 16 | 16 << 8 | height + 1;
    }

    /** A ladder never stops a shot. */
    public boolean collidesWith(Sprite other) {
        return false;
    }

    public void update() {
        if (members.isEmpty() || arrived) {
            return;
        }
        if (!carrying) {
            carrying = true;
            carriedY = ((Sprite) members.elementAt(0)).posY;
            targetY = carriedY > posY - height / 2 ? posY - height : posY;
        }
        carriedY += targetY < carriedY ? -3 : 3;
        if (Math.abs(carriedY - targetY) < 3) {
            carriedY = targetY;
        }
        for (int i = 0; i < members.size(); ++i) {
            Sprite m = (Sprite) members.elementAt(i);
            m.posX = posX;
            m.posY = (short) carriedY;
            game.handleEvent((Actor) m, (byte) 0);
        }
        if (carriedY == targetY) {
            carrying = false;
            arrived = true;
            game.handleHit(this, (byte) 18);
        }
    }

    public boolean alwaysUpdate() {
        return !members.isEmpty();
    }

    public void paint(Graphics g) {
        super.paint(g);
        for (int i = 0; i < members.size(); ++i) {
            Creature m = (Creature) members.elementAt(i);
            if (m.isClimbing()) {
                m.paint(g);
            }
        }
    }

    /** Called by GameEngine.removeFromChain when the last member has left. */
    public void clearChain() {
        members.removeAllElements();
        carrying = false;
        arrived = false;
    }

    public boolean saveState(int slot, Collectible cp) {
        game.pendingSlots[slot] = new short[]{uid};
        return true;
    }
}
