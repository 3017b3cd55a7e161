import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A stage's trigger or script step (map type 21, group 0, sprite set 16). It is never drawn and
 * is not solid; its box is the area that party members touch to fire it.
 *
 * <p>Map record. After the header that Sprite.read reads (s8 type = 21, s16 x, s16 y), readState
 * reads eleven bytes, always all eleven:
 * <pre>
 *   s8  subtype   what it does, see below
 *   s8  link      file index of an EARLIER record, -1 none:
 *                   a type 21  - that collectible is the owner; this one becomes its next item
 *                   a type 2   - this collectible is that Monster's carrier (claim fires it)
 *                   a type 8   - the Hero whose death fires a subtype 4 (matches)
 *   s8  linkId    action code that fires a subtype 3 or 4 (GameEngine.mapGameAction), -1 none
 *   u8  flags     1 linked: never fired by touch; an unowned one fires when the stage loads
 *                 2 (triggerFlags) the branch of a choice taken by the left soft key ("yes")
 *                 4 its message is blocking, 8 its message is timed
 *                 16 subtype 2: hold the keys until the next subtype 2
 *   s8  speaker   actorId of its message, 0..5 (menuNames), -1 none
 *   s8  text      index into GameEngine.textLines of its message, -1 none
 *   s16 value     parameter of the subtype
 *   s32 box       trigger box relative to (x, y): s8 dx, s8 dy, u8 w, u8 h; 0 = never touched
 * </pre>
 * Subtypes (the effect runs, then the message is shown):
 * <pre>
 *   0  script: only its message and its steps
 *   1  checkpoint: GameEngine.saveCheckpoint(this)
 *   2  keys: setKeys(value = blocked-action mask, flag 16 = hold)
 *   3  fired by action linkId once its owner is done (or it has none)
 *   4  as 3, and also by the death of the linked Hero (of any Hero without a link)
 *      (an unowned 3 or 4 takes box 0 and no flag 1, or touch or the stage load fires it)
 *   5  hint: setPowerups(value) (key icons, also its amount), messageState 1; waits until the
 *      selected creature's event 6 or a switch drops the icons
 *   6  panel: selectedPanel; actions wait until a Hero (event 0) stands in the box
 *   7  swap: swapPlayerGroup()
 *   8  picture: inMenu with cutsceneImage /cs_value.png, until its sequence ends
 *   9  exit: fired after the stage is won, over /cs_(mapLevel+1).png in phase 12
 *   10 zone that a type-28 Player fires by walking into it (attachTo)
 *   11 turn point: walls off Heroes (blocks, takeHit) and stops Players (tryCollect) for
 *      value x 250 ms; never fired
 *   12 end: value 0 fails the stage (sceneBusy), otherwise wins it (wonFlag)
 *   13 combo: comboActive; 1500 ms of play later the engine fires its first item
 *   14 choice: lockedFlag with its message as the question; the engine fires the first item
 *      whose flag 2 matches the answer
 *   15 timer: ammo = value seconds (playerState 5)
 * </pre>
 * Firing runs its own effect and message, then its steps: the collectibles that link to it as
 * owner, in file order, each running its effect and message. A message waits for its dismissal
 * (the right soft key skips the remaining messages); a hint waits as above; a 13 or 14 ends the
 * sequence. The items of a 13 or 14 are its branches, fired by the engine, not its steps. Steps
 * and branches carry flag 1. A checkpoint saves which collectibles are done, so it should end
 * its sequence. One combo and one choice per stage.
 */
public class Collectible extends Sprite {

    public byte subtype;
    public byte kind;
    public Collectible owner;
    public Vector items;
    public boolean done;
    public boolean linked;
    public byte linkId;
    public byte triggerFlags;
    public short amount;
    public short value;
    public short mode;
    public boolean active;
    public boolean finished;
    public boolean taken;
    private byte speaker;
    private byte text;
    private int box;
    private Sprite bound;
    /** Next step: -1 is the collectible itself, then its items. */
    private int step;
    private boolean hinting;

    public Collectible(short x, short y) {
        super((byte) 21, x, y);
        solid = false;
    }

    protected void readState(DataInputStream dis, Sprite[] readSoFar, boolean discard) throws IOException {
        subtype = kind = dis.readByte();
        byte link = dis.readByte();
        linkId = dis.readByte();
        triggerFlags = dis.readByte();
        speaker = dis.readByte();
        text = dis.readByte();
        value = mode = dis.readShort();
        box = dis.readInt();
        linked = (triggerFlags & 1) != 0;
        if (subtype == 5) {
            amount = value;
        }
        Sprite s = link < 0 ? null : readSoFar[link];
        if (s == null) {
            return;
        }
        if (s.type == 21) {
            owner = (Collectible) s;
            if (owner.items == null) {
                owner.items = new Vector();
            }
            owner.items.addElement(this);
        } else if (s.type == 2) {
            ((Monster) s).carrier = this;
        } else {
            bound = s;
        }
    }

    /** The trigger box from the record, in the packed frame-box form. */
    public int getCurrentData() {
        return box;
    }

    /** A zero box is never touched. */
    public boolean collidesWith(int x, int y, int w, int h) {
        return box != 0 && super.collidesWith(x, y, w, h);
    }

    /** A trigger never stops a shot. */
    public boolean collidesWith(Sprite other) {
        return false;
    }

    /**
     * Fires the collectible, or advances its running sequence when it is the activeMenu.
     *
     * @return true if it fired or advanced
     */
    public boolean trigger(Sprite who) {
        if (game.activeMenu == this) {
            // A hint's message being dismissed does not advance while its icons are shown.
            if (!hinting || game.powerups == 0) {
                next(who, false);
            }
            return true;
        }
        if (done || subtype == 10 || subtype == 11) {
            return false;
        }
        start(who);
        return true;
    }

    /** Skips the remaining messages and hints of the running sequence. */
    public void confirm(Sprite who) {
        next(who, true);
    }

    public boolean covers(Hero h) {
        return collidesWith(h.posX, h.posY - 1, 1, 1);
    }

    public boolean matches(Actor a) {
        return bound == null || bound == a;
    }

    public boolean blocks(Actor a) {
        return subtype == 11;
    }

    public boolean takeHit(Hero h) {
        return subtype == 11;
    }

    public boolean tryCollect(Player p) {
        return subtype == 11;
    }

    public void attachTo(Player p) {
        if (!done) {
            start(p);
        }
    }

    public void claim(Sprite target) {
        taken = true;
        trigger(target);
    }

    private void start(Sprite who) {
        done = true;
        step = -1;
        next(who, false);
    }

    private void next(Sprite who, boolean quiet) {
        hinting = false;
        while (true) {
            Collectible s;
            if (step < 0) {
                s = this;
            } else if (items != null && step < items.size()) {
                s = (Collectible) items.elementAt(step);
            } else {
                finished = true;
                if (game.activeMenu == this) {
                    game.activeMenu = null;
                    // Dismissing again with no activeMenu runs the engine's cleanup: it leaves
                    // inMenu, or ends the exit cutscene on the result screen.
                    if (!quiet) {
                        game.dismissMessage(false);
                    }
                }
                return;
            }
            ++step;
            s.done = true;
            boolean waits = s.run(quiet && s.subtype != 14);
            if (s.subtype == 13 || s.subtype == 14) {
                finished = true;
                if (game.activeMenu == this) {
                    game.activeMenu = null;
                }
                return;
            }
            if (waits) {
                game.activeMenu = this;
                hinting = s.subtype == 5;
                return;
            }
        }
    }

    /**
     * Runs this step's effect and shows its message.
     *
     * @return true if the sequence must wait
     */
    private boolean run(boolean quiet) {
        switch (subtype) {
            case 1:
                game.saveCheckpoint(this);
                break;
            case 2:
                game.setKeys(value, (triggerFlags & 16) != 0);
                break;
            case 5:
                if (quiet) {
                    return false;
                }
                game.setPowerups(amount);
                game.messageState = 1;
                break;
            case 6:
                active = false;
                game.selectedPanel = this;
                break;
            case 7:
                game.swapPlayerGroup();
                break;
            case 8:
                try {
                    game.cutsceneImage = Image.createImage("/cs_" + value + ".png");
                } catch (IOException e) {
                }
                game.inMenu = true;
                break;
            case 12:
                if (value == 0) {
                    game.sceneBusy = true;
                } else {
                    game.wonFlag = true;
                }
                break;
            case 13:
                game.comboTime = 0;
                game.lastTickTime = GameEngine.currentTime;
                game.comboActive = true;
                break;
            case 14:
                game.lockedFlag = true;
                break;
            case 15:
                game.ammo = value;
                break;
        }
        if (text >= 0 && !quiet) {
            game.showMessage(GameEngine.textLines[text], speaker, (byte) 0, (triggerFlags & 4) != 0, (triggerFlags & 8) != 0);
            return true;
        }
        return subtype == 5;
    }

    /** Keeps every collectible on reload and records whether it is done. */
    public boolean saveState(int slot, Collectible cp) {
        game.pendingSlots[slot] = new short[]{uid, (short) (done ? 1 : 0)};
        return true;
    }

    public void restoreState(int slot) {
        done = game.pendingSlots[slot][1] != 0;
    }
}
