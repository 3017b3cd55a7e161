/*
 * Runs a patrolling entity that is loaded from a save stream and then walks left or right in mode
 * 1. It turns back at walls or ledges, picks up type-21 collectibles, and pauses after a pickup
 * that has a value. Direction is kept in flags 1 (left) and 2 (right), and it changes by clearing
 * one flag and setting the other. The walking flag, timer and triggerX together decide when it
 * stops and when it starts again. Hits lower health, and onStateChanged chains the hit, death and
 * stun animations. saveState and restoreState carry position, health and stun through the shared
 * pendingSlots table.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Entity type 28, drawn from sheet 3. In mode 1 it steps left or right according to hasFlag()
 * while walking is set. Hits and stuns run through animations 2, 3 and 4.
 */
public final class Player extends Actor {
    
    /**
     * Static, so one count is shared by every Player; each tryRetreat call adds one.
     */
    public static int hitCount = 0;
    /**
     * Read from the save stream and -1 until then; only mode 1 moves in update, while mode 0 just
     * plays animation 5.
     */
    private byte mode = -1;
    private boolean flipped = false;
    /**
     * The first kind-10 collectible met without being collected, attached to this player; it is
     * dropped when a probe finds no type-21 sprite.
     */
    private Collectible targetItem = null;
    public boolean inSpecial = false;
    private boolean walking = false;
    /**
     * Absolute GameEngine.currentTime at which a pickup pause ends; -1 means no pause is pending.
     */
    private long timer = -1;
    /**
     * When not -1, the player stops and turns once posX comes within 1 of this value; -1 turns the
     * check off.
     */
    private short triggerX = (short)-1;
    
    /**
     * Starts facing right through flag 2, non-solid, with health 1 and speed 2.
     */
    public Player(short x, short y) {
        super((byte)28, x, y);
        this.setFlag(2);
        this.solid = false;
        this.health = (short)1;
        this.speed = (byte)2;
    }
    
    protected final void readState(DataInputStream file, Sprite[] registry, boolean noSprite) throws IOException {
        // The first byte is consumed and ignored.
        file.read();
        this.reset();
        byte flags = (byte)file.read();
        // Bit 0 chooses orientation 2 or 3, and bit 1 sets flipped; for example, flags 3 gives
        // orientation 2 with flipped true.
        this.orientation = (flags & 1) > 0 ? (byte)2 : (byte)3;
        this.flipped = (flags & 2) > 0;
        this.layer = (byte)file.read();
        this.mode = (byte)file.read();
        // With noSprite, layer and mode are still read, but walking, sheet, direction flags,
        // animation and companion are left untouched.
        if(noSprite) return;
        if(this.mode == 1) this.walking = true;
        this.sheet = SpriteSet.acquire(3, 0);
        // Orientation 2 turns the player left, so flag 2 is swapped for flag 1, which update reads
        // as stepping left.
        if(this.orientation == 2) {
            this.clearFlag(2);
            this.setFlag(1);
        }
        switch(this.mode) {
        case 0:
            this.startAnimation(5);
            break;
        case 1:
            this.startAnimation(0);
            break;
        }
        // Only an unflipped walker gets companion sprite 29, which paint then draws in place of
        // the player.
        if(!this.flipped && this.walking) {
            effect = new Sprite(29);
            effect.startAnimation(0);
        }
    }
    
    /**
     * Slot layout is uid, posX, posY, then health in the low byte plus 256 when forced is set. For
     * example, health 6 with forced stores 262.
     */
    public final boolean saveState(int slotIndex, Collectible collectible) {
        Sprite.game.pendingSlots[slotIndex] = new short[5];
        Sprite.game.pendingSlots[slotIndex][0] = this.uid;
        Sprite.game.pendingSlots[slotIndex][1] = this.posX;
        Sprite.game.pendingSlots[slotIndex][2] = this.posY;
        Sprite.game.pendingSlots[slotIndex][3] = (short)(this.health + (this.forced ? 256 : 0));
        return true;
    }
    
    public final void restoreState(int slot) {
        // A slot whose uid belongs to another entity is ignored, so position and health stay as
        // they are.
        if(Sprite.game.pendingSlots[slot][0] != this.uid) return;
        this.posX = Sprite.game.pendingSlots[slot][1];
        this.posY = Sprite.game.pendingSlots[slot][2];
        this.health = (short)(Sprite.game.pendingSlots[slot][3] & 255);
        // The mask undoes saveState's packing; a set 256 bit reapplies the stun through applyStun
        // instead of writing forced directly.
        if((Sprite.game.pendingSlots[slot][3] & 256) > 0) this.applyStun();
    }
    
    /**
     * The companion is drawn at -2,-5 in the player's orientation, in place of the player. The
     * player itself is drawn only when forced is set and there is no companion.
     */
    public final void paint(Graphics g) {
        if((this.enabled && this.effect != null) || this.forced) {
            if(this.effect != null) {
                this.effect.orientation = this.orientation;
                this.effect.drawAt(this.posX - 2, this.posY - 5);
                return;
            }
            this.drawAt(-2, -5);
        }
    }
    
    /**
     * Clamps posX and posY to 0..viewport width and height in pixels, and posts event 0 only on a
     * real change. For example, posX 1 with delta -2 clamps to 0 and posts, but a second call at 0
     * posts nothing.
     */
    private void move(int xDelta, int yDelta) {
        short oldX = this.posX;
        short oldY = this.posY;
        this.posX += xDelta;
        if(this.posX < 0) this.posX = 0;
        else if(this.posX > GameEngine.instance.viewport.widthPx) {
            this.posX = GameEngine.instance.viewport.widthPx;
        }
        this.posY = this.posY;
        if(this.posY < 0) this.posY = 0;
        else if(this.posY > GameEngine.instance.viewport.heightPx) {
            this.posY = GameEngine.instance.viewport.heightPx;
        }
        if(this.posX != oldX || this.posY != oldY) {
            GameEngine.instance.handleEvent(this, (byte)0);
        }
    }
    
    public final void update() {
        this.advanceAnimation();
        // Animation 4 is the stun, and nothing else updates until deathTimer passes. Event 9 then
        // posts once and deathTimer returns to -1.
        if(this.cellX == 4) {
            if(this.deathTimer != -1 && this.deathTimer < GameEngine.currentTime) {
                this.deathTimer = -1;
                Sprite.game.handleEvent(this, (byte)9);
            }
            return;
        }
        if(this.effect != null) effect.advanceAnimation();
        if(Sprite.game.suppressInput) return;
        // The packed box holds a signed x offset in the top byte (the arithmetic shift keeps the
        // sign), a signed y offset through the byte cast, then unsigned width and height. For
        // example, 0xFE030A10 gives offset -2,3 and size 10x16.
        int info = this.getCurrentData();
        int thisX = this.posX + (info >> 24);
        int thisY = this.posY + (byte)(info >> 16);
        int thisW = info >> 8 & 255;
        int thisH = info & 255;
        int subFrame = 3;
        // info starts at 0, so a step blocked with no pickup leaves it at 0 and the player turns
        // instead of pausing.
        int nextFrame = info = 0;
        switch(this.mode) {
        case 1:
           if(this.walking) {
              boolean blocked = false;
              if(this.hasFlag(1)) {
                  // The player steps only if the box moved by speed is free while a
                  // 2-pixel-wide strip just below it is not. Otherwise the step is blocked.
                  if(GameEngine.instance.isFree(this, thisX - this.speed, thisY, thisW, thisH, true) && !GameEngine.instance.isFree(this, thisX - this.speed, thisY + 2, 2, thisH, true)) {
                      if(!this.inSpecial) {
                          // Probes a 5-pixel box left of posX for type-21 sprites; the count comes
                          // back in info and the sprites in spriteBuffer. The first successful
                          // tryCollect replaces info with value*250 as the pause length, so value
                          // 4 pauses for 1000 of currentTime.
                          if((info = Sprite.game.collectSprites(this.posX - 5, thisY, 5, thisH, (byte)21)) > 0) {
                              subFrame = 0;
                              Sprite[] sprites = Sprite.game.spriteBuffer;
                              for(; subFrame < info; ++subFrame) {
                                  if(((Collectible)sprites[subFrame]).tryCollect(this)) {
                                      blocked = true;
                                      info = ((Collectible)sprites[subFrame]).value * 250;
                                      break;
                                  }
                                  else if(this.targetItem == null && ((Collectible)sprites[subFrame]).kind == 10) {
                                      this.targetItem = (Collectible)sprites[subFrame];
                                      ((Collectible)sprites[subFrame]).attachTo(this);
                                  }
                              }
                          }
                          else if(this.targetItem != null) this.targetItem = null;
                      }
                      else {
                          // In special mode, any type-0 sprite within 10 pixels right of posX
                          // stops walking and posts event 1, and the return skips the step, the
                          // timer and the trigger checks.
                          if(Sprite.game.collectSprites(this.posX, thisY, 10, thisH, (byte)0) > 0) {
                              this.walking = false;
                              Sprite.game.handleEvent(this, (byte)1);
                              return;
                          }
                      }
                      // After a probe where nothing was collected, info still holds the positive
                      // sprite count, but blocked is false, so the step goes ahead.
                      if(!blocked) this.move(-this.speed, 0);
                  }
                  else blocked = true;
                  // A pause follows only a collect with positive value. Any other blocked step
                  // turns the player around through clearFlag() and setFlag().
                  if(blocked) {
                      if(info > 0) {
                          this.timer = GameEngine.currentTime + info;
                          this.walking = false;
                          this.startAnimation(5);
                      }
                      else {
                          this.clearFlag(1);
                          this.setFlag(2);
                      }
                  }
              }
              else if(this.hasFlag(2)) {
                  // The ledge strip sits under the last two columns of the moved box. For example,
                  // thisX 10, width 8 and speed 2 test columns 18 to 19.
                  if(GameEngine.instance.isFree(this, thisX + this.speed, thisY, thisW, thisH, true) && !GameEngine.instance.isFree(this, thisX + thisW + this.speed - 2, thisY + 2, 2, thisH, true)) {
                      if(!this.inSpecial) {
                          // The pickup probe faces right here, covering posX to posX+5.
                          if((info = Sprite.game.collectSprites(this.posX, thisY, 5, thisH, (byte)21)) > 0) {
                              subFrame = 0;
                              Sprite[] sprites = Sprite.game.spriteBuffer;
                              for(; subFrame < info; ++subFrame) {
                                  if(((Collectible)sprites[subFrame]).tryCollect(this)) {
                                      blocked = true;
                                      info = ((Collectible)sprites[subFrame]).value * 250;
                                      break;
                                  }
                                  else if(this.targetItem == null && ((Collectible)sprites[subFrame]).kind == 10) {
                                      this.targetItem = (Collectible)sprites[subFrame];
                                      ((Collectible)sprites[subFrame]).attachTo(this);
                                  }
                              }
                          }
                          else if(this.targetItem != null) this.targetItem = null;
                      }
                      else {
                          if(Sprite.game.collectSprites(this.posX, thisY, 10, thisH, (byte)0) > 0) {
                              this.walking = false;
                              Sprite.game.handleEvent(this, (byte)1);
                              return;
                          }
                      }
                      if(!blocked) this.move(this.speed, 0);
                  }
                  else blocked = true;
                  if(blocked) {
                      if(info > 0) {
                          this.timer = GameEngine.currentTime + info;
                          this.walking = false;
                          this.startAnimation(5);
                      }
                      else {
                          this.clearFlag(2);
                          this.setFlag(1);
                      }
                  }
              }
           }
           // This sits outside the walking check, so a pause still ends while stopped; the player
           // reverses and resumes animation 0. For example, value 2 collected at time 5000 sets
           // timer 5500, and the first update after 5500 turns it around.
           if(this.timer != -1 && this.timer < GameEngine.currentTime) {
               this.timer = -1;
               if(this.hasFlag(1)) {
                   this.clearFlag(1);
                   this.setFlag(2);
               }
               else if(this.hasFlag(2)) {
                   this.clearFlag(2);
                   this.setFlag(1);
               }
               this.walking = true;
               this.startAnimation(0);
           }
           // Fires when posX is within ±1 of triggerX, so triggerX 40 matches posX 39 to 41. It
           // stops the player and reverses it, and the break skips the second swap; no timer is
           // set, so walking stays false.
           if(this.triggerX != -1 && this.triggerX - 1 <= this.posX && this.triggerX + 1 >= this.posX) {
               this.triggerX = (short)-1;
               this.walking = false;
               this.startAnimation(5);
               if(this.hasFlag(1)) {
                   this.clearFlag(1);
                   this.setFlag(2);
                   break;
               }
               this.clearFlag(2);
               this.setFlag(1);
           }
           break;
        }
    }
    
    /**
     * Chooses the next animation from cellX. After hit animation 2, spent health leads to 3,
     * otherwise to 11 with walking in special mode or to 5. Animation 3 starts stun 4 with
     * deathTimer 3000 ahead, and only outside special mode does it add to counter 4.
     */
    public final void onStateChanged() {
        switch(this.cellX) {
        case 2:
            if(this.health <= 0) {
                this.startAnimation(3);
                return;
            }
            if(this.inSpecial) {
                this.startAnimation(11);
                this.walking = true;
            }
            else this.startAnimation(5);
            break;
        case 3:
            this.startAnimation(4);
            this.deathTimer = GameEngine.currentTime + 3000L;
            if(!this.inSpecial) {
                Sprite.game.incrementCounter((byte)4);
                return;
            }
            break;
        }
    }
    
    /**
     * Every hit restarts animation 2 and stops walking, even when it is not fatal. Health reaching
     * 0 or less sets dead and posts event 8 once, and later hits are then ignored; for example,
     * health 1 hit for 1 dies.
     */
    public final void applyHit(Sprite src, short amount) {
        if(this.dead) return;
        this.health -= amount;
        this.startAnimation(2);
        this.walking = false;
        if(this.health > 0) return;
        this.dead = true;
        GameEngine.instance.handleEvent(this, (byte)8);
    }
    
    /**
     * Enters special mode with health 6, speed 5 instead of 2, and animation 11. The boss is
     * read from entities[2] at selectedIndex and must be a Creature.
     */
    public final void tryRetreat() {
        ++Player.hitCount;
        Creature boss = (Creature)Sprite.game.entities[2][Sprite.game.selectedIndex];
        this.health = 6;
        this.inSpecial = true;
        this.startAnimation(11);
        this.speed = 5;
        // Turns toward the boss. When the x values are equal or the player already faces the boss,
        // the flags stay as they are.
        if(boss.posX < this.posX && !this.hasFlag(1)) {
            this.clearFlag(2);
            this.setFlag(1);
            return;
        }
        if(boss.posX > this.posX && !this.hasFlag(2)) {
            this.clearFlag(1);
            this.setFlag(2);
        }
    }
    
    /**
     * On even frames only the animations and the plain step run, with no collecting or timers.
     * Any exception is printed and swallowed so the caller keeps going.
     */
    final void updateSafe(boolean evenFrame) {
        try {
            if(!evenFrame) {
                this.update();
                return;
            }
            this.advanceAnimation();
            if(this.effect != null) this.effect.advanceAnimation();
            if(Sprite.game.suppressInput) return;
            switch(this.mode) {
            case 1:
                if(this.walking) {
                    // This reduced step still clamps and posts event 0 through move but never
                    // calls isFree, so walls and ledges are checked only on full updates.
                    if(this.hasFlag(1)) this.move(-this.speed, 0);
                    else if(this.hasFlag(2)) this.move(this.speed, 0);
                }
                break;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
}
