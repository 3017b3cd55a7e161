/*
 * Runs a game actor whose behaviour depends on its numeric type. The constructor sets solidity and
 * the first animation; update applies falling and then type-specific logic; moveBy clamps movement
 * and can start a fall. Falling speed lives in stepExtra, which update and moveBy share. Type 44
 * is a countdown armed by startTimer and checked by update against GameEngine.currentTime; type 17
 * is launched by placeAt and follows a curved path until it collides. readState, saveState and
 * restoreState carry per-type state through a stream and game.pendingSlots, and onStateChanged
 * removes types 44 and 101.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Creature2 extends Actor {

    /**
     * Flight step counter for type 17; placeAt and the first impact reset it to 0.
     */
    private byte tick = 0;
    /**
     * Set on the first collision of type 17; after that each update reports hit 3 instead of
     * moving.
     */
    private boolean exhausted = false;
    /**
     * Bit field used here: 4 marks an active flight, 8 means negative x direction, 16 is set
     * otherwise, and 32 makes alwaysUpdate return true for type 17.
     */
    protected byte flags = 0;
    /**
     * For type 44, slot 0 holds the deadline set by startTimer; a type 17 collision clears it to
     * null.
     */
    protected long[] slots = null;
    public boolean hasKey = false;
    public byte kind = 0;

    public Creature2(byte type, short x, short y) {
        super(type, x, y);
        if (sheet == null) return;
        setCell(0, 0);
        switch (type) {
            case 3:
            case 12:
            case 14:
                solid = false;
                break;
            case 10:
            case 15:
            case 45:
                startAnimation(0);
                solid = false;
                break;
            case 17:
                solid = false;
                startAnimation(1);
                break;
            case 20:
                solid = false;
                break;
            case 26:
            case 30:
                solid = false;
                break;
            case 101:
                solid = false;
                startAnimation(0);
                break;
        }
        // Zero means not falling; update treats a positive value as the current fall speed.
        stepExtra = 0;
        //if there is more than one object of the same type, should reuse the already created shadow sprite
        if (type == 44 && game.shadowSprite == null) {
            game.shadowSprite = new Sprite(8);
        }
    }

    public void paint(Graphics g) {
        drawAt(0, type == 1 ? -3 : 0); //adjust the player's position by 3 pixels
        // The shadow shows only while the type 44 countdown is running: armed and not yet past its
        // deadline.
        if (type == 44 && slots != null && slots[0] > GameEngine.currentTime) {
            game.shadowSprite.setCell(0, 2);
            game.shadowSprite.drawAt(posX, posY);
        }
    }

    public void update() {
        // The current frame packs a bounding box: the top byte is a signed x offset (the
        // arithmetic shift keeps its sign), the next is a signed y offset, then width and height.
        // For example, 0xFEFC1020 gives offsets -2 and -4, width 16 and height 32.
        int frame = getCurrentData();
        int sx = posX + (frame >> 24);
        int sy = posY + (byte) (frame >> 16);
        int sw = (frame >> 8) & 0xFF;
        int sh = frame & 0xFF;


        // Type 44 always returns here, so it never falls and never reaches the type switch below.
        if (type == 44) {
            if (cellX != 1) {
                // the timer has run out
                if (slots != null && slots[0] < GameEngine.currentTime) {
                    startAnimation(1);
                    GameEngine.vibrate(1000, false);
                    return;
                }
            } else {
                advanceAnimation();
            }
            return;
        }


        if (stepExtra > 0) {
            // The test uses width and height reduced by 1 and is skipped once posY reaches the
            // bottom of the map, where the object lands.
            if (posY < GameEngine.instance.viewport.heightPx && GameEngine.instance.isFree(this, sx, sy + stepExtra, sw - 1, sh - 1, true)) {
                moveBy(0, stepExtra);
                // Speed grows by 2 each frame and is capped at 14: 2, 4, ..., 12, 14, and then 14
                // + 2 < 16 fails.
                if (stepExtra + 2 < 16)
                    stepExtra += 2;
            } else {
                // On landing the sprite is aligned to the ground, its fall state is cleared and it
                // reports hits 0, 4 and 11.
                GameEngine.instance.snapToGround(this);
                stepExtra = 0;
                GameEngine.instance.handleHit(this, (byte) 0);
                GameEngine.instance.handleHit(this, (byte) 4);
                GameEngine.instance.handleHit(this, (byte) 11);

            }
        }

        advanceAnimation();


        switch (type) {
            case 17:
                // Type 17 does nothing until placeAt sets flag 4.
                if ((flags & 4) == 0) break;
                if (exhausted) {
                    GameEngine.instance.handleHit(this, (byte) 3);
                } else {
                    // The post-increment means the first step uses elapsed 0. With elapsed 4, the
                    // x drag is 20 >> 5 = 0 and the downward term is 24 >> 2 = 6, so vertical
                    // speed grows faster than horizontal speed shrinks.
                    byte elapsed = tick++;
                    int stepX = (17 * Oscillator.cos() >> 10) - (elapsed * 5 >> 5);
                    int stepY = -(17 * Oscillator.sin() >> 10) + (elapsed * 6 >> 2);
                    // Flag 8 mirrors the horizontal step so the flight goes toward negative x.
                    short newX = (short) (posX + ((flags & 8) > 0 ? -1 : 1) * stepX);
                    short newY = (short) (posY + stepY);
                    int data = getCurrentData();

                    if (GameEngine.instance.isFree(this, newX + (data >> 24), newY + (byte) (data >> 16), (data >> 8) & 0xFF, data & 0xFF, true)) {
                        // The position is assigned directly rather than through moveBy, so no
                        // clamping happens and hits 0 and 4 are not reported while flying.
                        posX = newX;
                        posY = newY;
                    } else {
                        GameEngine.instance.snapToGround(this);
                        slots = null;
                        if (this.type == 17) {
                            if (!exhausted) {
                                exhausted = true;
                                tick = 0;
                                GameEngine.vibrate(1000, false);
                            }

                        } else {
                            GameEngine.instance.handleHit(this, (byte) 11);
                        }

                    }
                    // Returning here skips nothing after the switch; it only ends this frame's
                    // flight step.
                    return;
                }
        }

    }

    /**
     * Clamps the position to 0..widthPx and 0..heightPx of the viewport map. Any change
     * reports hit 0, and a vertical change also hit 4.
     */
    public final void moveBy(int dx, int dy) {
        int oldX = posX;
        int oldY = posY;

        // The sum is cast to short before clamping, so a result outside the short range wraps
        // before the bounds test.
        posX = (short) (posX + dx);
        if (posX < 0)
            posX = 0;
        else if (posX > GameEngine.instance.viewport.widthPx)
            posX = GameEngine.instance.viewport.widthPx;

        posY = (short) (posY + dy);
        if (posY < 0)
            posY = 0;
        else if (posY > GameEngine.instance.viewport.heightPx)
            posY = GameEngine.instance.viewport.heightPx;


        if (posX != oldX || posY != oldY) {
            GameEngine.instance.handleHit(this, (byte) 0);

            // start falling when there is free space right below after a horizontal move
            if (stepExtra == 0) {
                if (posX != oldX) {
                    int frame = getCurrentData();
                    int sx = posX + (frame >> 24);
                    int sy = posY + (byte) (frame >> 16);
                    if (GameEngine.instance.isFree(this, sx, sy + 2, (frame >> 8) & 0xFF, (frame & 0xFF), true))
                        stepExtra = 2;
                }
            }
        }
        if (posY != oldY) {

            GameEngine.instance.handleHit(this, (byte) 4);
        }

    }

    public final void startTimer() {


        // Only type 44 uses the timer. A second call while slots is set keeps the first deadline,
        // 3000 after the current time.
        if (type == 44) {
            if (slots == null) {
                slots = new long[1];
                slots[0] = GameEngine.currentTime + 3000L;
            }
        }

    }

    public final void placeAt(Actor pc) {
        posX = pc.posX;
        // The launch position is the launcher's x and 6 below its top edge.
        posY = (short) (pc.getTopY() + 6);
        tick = 0;
        flags = 0;
        // The direction comes from the launcher's flag 1. Bits 4 and 32 make update fly the object
        // and alwaysUpdate keep it updating.
        flags |= ((pc.hasFlag(1)) ? 8 : 16);
        flags |= 4; //is active
        flags |= 32;
        startAnimation(0);
    }

    public static boolean isHostile(Sprite sprite) {
        // Type 17 counts as hostile only while flag 4 is clear, meaning it is not an active flight
        // launched by placeAt.
        return (sprite.type == 15
                || (sprite.type == 17 && ((((Creature2) sprite).flags & 4) == 0))
                || sprite.type == 45);
    }

    public static boolean isPlayer(Sprite sprite) {
        return (sprite.type == 1);

    }

    protected void readState(DataInputStream dis, Sprite[] existingSprites, boolean doNotModify) throws IOException {
        switch (this.type) {
            case 3:
            case 9:
            case 20:
            case 25:
            case 26:
            case 30:
            case 31:
            case 37:
            case 38:
            case 39:
            case 46:
            case 47:
                // The byte is read before the doNotModify check so the stream position advances
                // the same way in both cases.
                byte c = (byte) dis.read();
                if (doNotModify)
                    return;
                this.setCell(c, 0);
                return;
            case 7:
            case 27:
                // For these types the byte is read only to skip it.
                dis.read();
                break;
        }
    }

    public void onStateChanged() {
        switch (this.type) {
            case 44:
                // Type 44 reports hit 1 before removing itself with code 0.
                game.handleHit(this, (byte) 1);
                game.removeEntity(this, (byte) 0);
                break;
            case 101:
                game.removeEntity(this, (byte) 6);
                break;
        }
    }

    public boolean saveState(int i, Collectible deliveredObject) {
        switch (this.type) {
            // The player stores uid, x and y; the types below store only their uid. A false return
            // means slot i was left untouched.
            case 1:
                game.pendingSlots[i] = new short[3];
                game.pendingSlots[i][0] = uid;
                game.pendingSlots[i][1] = posX;
                game.pendingSlots[i][2] = posY;
                return true;
            case 10:
            case 15:
            case 17:
            case 44:
            case 45:
                game.pendingSlots[i] = new short[1];
                game.pendingSlots[i][0] = uid;
                return true;
            default:
                return false;
        }
    }

    public void restoreState(int psid) {

        // pendingSlots[psid] must be non-null. Its first element must match this uid, or nothing
        // is restored.
        if (game.pendingSlots[psid][0] != uid) return;

        switch (this.type) {
            case 1:
                posX = game.pendingSlots[psid][1];
                posY = game.pendingSlots[psid][2];
                break;

        }
    }

    /**
     * True only for a type 17 that placeAt has launched, since only placeAt sets bit 32.
     */
    public boolean alwaysUpdate() {

        if (type == 17)
            if ((flags & 32) != 0)
                return true;

        return false;
    }
}
