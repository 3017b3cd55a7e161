/*
 * Runs a creature whose state byte, read from a stream, picks its sprite sheet, and whose flags2
 * bits decide whether it can strike (bit 2) and whether it flees (bit 4). engage, retreat and
 * tryAttack record a target, start an animation turned toward it, reset slots and report outcome
 * codes through game.handleHit. onStateChanged then acts on the animation held in cellX, marking
 * the creature finished or removing it. update advances the animation, fires the 3000 ms timer
 * that delayTarget starts, and toggles bit 2 on a 500 ms clock while the creature is alerted and
 * in focus. saveState and restoreState pack finished, faceLeft and flags2 into one short keyed by
 * uid.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Creature2
{
  /**
   * Set when animation 1 or 8 is processed in onStateChanged; engage and tryAttack do nothing once
   * it is true, and it is saved as bit 256.
   */
  public boolean finished = false;

  public boolean engaged = false;
  private boolean stunned = false;
  /**
   * Counts tryAttack calls; in state 2 it drops back to 0 on the second call, and onStateChanged
   * uses it to choose the reported code.
   */
  private byte hitCount = 0;

  private boolean hurt = false;
  private boolean charging = false;

  public byte state = -1;

  /**
   * Bit 2 is tested by canStrike and toggled by update; bit 4 makes tryFlee act; the whole byte is
   * persisted by saveState.
   */
  private byte flags2 = 0;

  private boolean alerted = false;

  public boolean movable = true;
  private boolean guarded = false;

  public Sprite target = null;
  public Sprite carrier = null;

  /**
   * -1 means no timer is pending; delayTarget sets a deadline that update checks against
   * GameEngine.currentTime.
   */
  private long expireTime = -1;
  private long nextCheck = -1;

  /**
   * Set in engage to whether the target stands right of this creature; restoreState uses it to
   * choose animation 9 or 2.
   */
  private boolean faceLeft = false;

  public boolean blocked = false;

  public Monster(short x, short y)
  {
    super((byte) 2, x, y);

    // The overlay sprite is shared through game and created only by the first instance built.
    if(game.shadowSprite == null) game.shadowSprite = new Sprite(8);
  }
  
  protected final void readState(DataInputStream in, Sprite[] sprites, boolean noSprite) throws IOException
  {
    // Both bytes are read before the noSprite return, so the stream stays aligned whether or not
    // the sprite is kept.
    state = in.readByte();
    flags2 = in.readByte();

    // A sprite that Sprite.read discards acquires no sheet and keeps the current animation.
    if(noSprite) return;

    // State 0 takes sheet 7, 2 takes sheet 5, 3 takes sheet 4, all variant 0; any other state
    // keeps the current sheet.
    switch(state)
    {
      case 0: sheet = SpriteSet.acquire(7, 0); break;
      case 2: sheet = SpriteSet.acquire(5, 0); break;
      case 3: sheet = SpriteSet.acquire(4, 0); break;
    }

    reset();
    startAnimation(0);
  }

  public final void activate()
  {
    // Only a creature with flags2 bit 2 set can be alerted.
    if(!canStrike()) return;

    alerted = true;

    if(!game.viewport.containsEntity(this)) game.setFocus(this);
  }

  /**
   * engaged alone does not make the creature busy; it counts only together with guarded, which
   * tryAttack copies from its force argument.
   */
  public final boolean isIdle() { return (!finished && !stunned && !hurt && !charging && (!engaged || !guarded) && !blocked); }

  private boolean tryFlee()
  {
    // With bit 4 set the creature plays animation 5 and reports code 1, and callers stop their own
    // handling when this returns true.
    if((flags2 & 4) > 0)
    {
      startAnimation(5);
      game.handleHit(this, (byte) 1);

      return true;
    }

    return false;
  }

  public final void engage(Sprite target, boolean force)
  {
    this.target = target;

    engaged = true;

    // engaged is set first and cleared again when the creature is finished, or when bit 2 is set
    // and force is false.
    if(finished || ((flags2 & 2) > 0 && !force))
    {
      engaged = false;

      return;
    }

    hurt = true;

    game.handleHit(this, (byte) 20);

    movable = false;

    if(tryFlee()) return;

    // Animation 1 when the target lies to the left (smaller posX), 8 otherwise; tryAttack uses the
    // same pair and onStateChanged treats both alike.
    startAnimation(target.posX < posX? 1: 8);
 
    // A carrier of type 21 is a Collectible and passes to this target unless it is already taken.
    if(carrier != null && carrier.type == 21)
    {
      Collectible box = (Collectible) carrier;
      
      if(!box.taken) box.claim(target);
    }

    faceLeft = target.posX > posX;

    slots = new long[1];    
    slots[0] = 0;          
    
    if(!game.viewport.containsEntity(this)) game.setFocus(this);
  }

  public final void delayTarget(Sprite target)
  {
    // While a timer is pending further calls are ignored, so the first target keeps the 3000 ms
    // deadline.
    if(expireTime != -1) return;

    expireTime = GameEngine.currentTime + 3000;

    this.target = target;
    
    movable = false;
  }

  public final void retreat(Sprite target)
  {
    switch(state)
    {
      // A creature in state 2 ignores retreat entirely.
      case 2: return;
    }

    movable = false;

    this.target = target;

    startAnimation(target.posX < posX? 3: 4);
    
    slots = new long[1];    
    slots[0] = 0;          

    charging = true;

    game.handleHit(this, (byte) 25);

    tryFlee();
  }

  public final boolean tryAttack(Sprite target, boolean force)
  {
    if(finished || stunned) return false;

    this.target = target;

    // hitCount grows before the state checks. In state 2 the first call makes it 1, reports 22 and
    // returns false; the second makes it 2, resets it and returns true without animating. In state
    // 0 a strike-capable creature reports 22 only on its first call; other states go straight to
    // the attack below.
    hitCount++;

    switch(state)
    {
      case 0:

        if(canStrike() && hitCount < 2)
        {
          game.handleHit(this, (byte) 22); return false;
        }
        break;

      case 2:

        if(hitCount == 2)
        {
          hitCount = 0; return true;
        }

        game.handleHit(this, (byte) 22); return false;
    }

    guarded = force;
    movable = false;

    if(tryFlee()) return true;

    startAnimation(target.posX < posX? 1: 8);
    
    slots = new long[1];    
    slots[0] = 0;          
    
    engaged = true;

    return true;
  }

  public final boolean canStrike() { return ((flags2 & 2) > 0); }

  public final void update()
  {
    advanceAnimation();

    // The deadline is cleared before its effects run, so it fires once.
    if(expireTime != -1 && expireTime < GameEngine.currentTime)
    {
      expireTime = -1;

      startAnimation(5);
      GameEngine.vibrate(1000, false);
      
      game.handleHit(this, (byte) 1);
    }

    // The first pass only schedules a check 500 ms ahead. At the first expired check with bit 2
    // set, bit 2 is cleared and another 500 ms starts; the next expired check finds it clear,
    // returns focus to the selected group 2 entity and ends the alert.
    if(game.focusEntity == this && alerted && game.viewport.containsEntity(this))
    {
      if(nextCheck == -1)
      {
        nextCheck = GameEngine.currentTime + 500;

        return;
      }

      if(nextCheck < GameEngine.currentTime)
      {
        if(canStrike()) // blinking
        {
          nextCheck = GameEngine.currentTime + 500;

          flags2 ^= 2;

          return;
        }

        game.setFocus(game.entities[2][game.selectedIndex]);

        alerted = false;
      }
    }
  }

  public final void onStateChanged()
  {
    // cellX holds the current animation index.
    switch(cellX)
    {
      case 1:
      case 8:

        game.setFocus(game.entities[2][game.selectedIndex]);

        // Unless hurt, the code is 21 with no hits, otherwise 24 when guarded and 23 when not.
        if(!hurt) game.handleHit(this, (hitCount > 0? (guarded? (byte) 24: (byte) 23): (byte) 21));

        finished = true;
        engaged = false;

        break;

      // Cases 3 and 4 fall through into case 5, so the creature is also removed.
      case 3: case 4:
 
        if(!canStrike()) game.handleHit(this, (hitCount > 0? (byte) 23: (byte) 22));

        stunned = true;

      case 5:

        game.removeEntity(this, (byte) 0);

        break;
    }

    // Runs after every case; only the first group 1 entity of type 8 whose kind is 8 receives
    // action 46.
    if(carrier != null && carrier.type == 21)
    {
      for(int i = 0; i < game.entityCounts[1]; i++)
        if(game.entities[1][i].type == 8 && ((Hero) game.entities[1][i]).kind == 8)
        {
          ((Hero) game.entities[1][i]).applyAction((byte) 46);

          return;
        }
    }
  }

  public final void paint(Graphics g)
  {
    drawAt(0, 0);

    // Overlays appear only while animation 0 plays: cell 0 for bit 2, cell 1 for bit 4, cell 2 for
    // a pending timer while not alerted.
    if(cellX != 0) return;

    if((flags2 & 2) > 0)
    {
      game.shadowSprite.setCell(0, 0);
      game.shadowSprite.drawAt(posX, posY);
    }

    if((flags2 & 4) > 0)
    {
      game.shadowSprite.setCell(0, 1);
      game.shadowSprite.drawAt(posX, posY);
    }

    if(!alerted && expireTime != -1)
    {
      game.shadowSprite.setCell(0, 2);
      game.shadowSprite.drawAt(posX, posY);
    }
  }

  public final boolean saveState(int i, Collectible collectible)
  {
    game.pendingSlots[i] = new short[2];

    game.pendingSlots[i][0] = uid;
    // Example: finished, faceLeft and flags2 6 pack to 256 | 512 | 6 = 774.
    game.pendingSlots[i][1] = (short) ((finished? 256: 0) | (faceLeft? 512: 0) | flags2);

    return true;
  }

  public final void restoreState(int i)
  {
    // A slot saved for another uid leaves this creature unchanged.
    if(game.pendingSlots[i][0] != uid) return;

    // The byte cast keeps the low eight bits, so 774 restores flags2 as 6.
    flags2 = (byte) game.pendingSlots[i][1];

    finished = ((game.pendingSlots[i][1] & 256) > 0);
    faceLeft = ((game.pendingSlots[i][1] & 512) > 0);

    if(finished) startAnimation(faceLeft? 9: 2);
  }

  /**
   * Stays updated while a timer is pending or animation 5 is playing.
   */
  public final boolean alwaysUpdate() { return (expireTime != -1 || cellX == 5); }
}
