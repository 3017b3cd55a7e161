/*
 * An enemy actor that patrols, looks along its facing direction for creatures of type 0, and
 * decides whether to fight or to break off. It fights by comparing the nearby enemies' moveSpeed
 * against its own and its allies' weight. update() runs each frame: it advances animations, runs
 * death and attack timers, scans for targets, walks with wall and ledge checks, and finishes dash
 * pauses and dodges. Behaviour changes only through setMode, and several absolute timestamps are
 * checked against GameEngine.currentTime, where -1 means unset. readState must run first to load
 * stats and the sprite sheet, and saveState/restoreState pack a snapshot into a shared slot array.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Hero
extends Actor
{
	// Flags: 1 = facing left, 2 = facing right, 512 = attack scheduled

	public byte kind = -1;

	/**
	 * Milliseconds between scheduling an attack (flag 512) and firing it; loaded by readState.
	 */
	private short attackDelay = -1;
	/**
	 * Base delay added to decisionTime by setMode(2), applyHit and reactTo.
	 */
	private short reactDelay = -1;
	/**
	 * 0 makes the hero walk whenever it returns to mode 1, and it also picks the restore action in
	 * releaseTarget.
	 */
	private byte startFlag = -1;
	/**
	 * Added to ownScore in engage, both for this hero and for each counted ally.
	 */
	private byte weight = 0;
	/**
	 * minSpeed and maxSpeed bound the value returned by damage().
	 */
	private byte minSpeed = 0;
	private byte maxSpeed = 0;
	/**
	 * Compared with Oscillator.random(100) in applyHit to ignore a hit, and aggression/10 is
	 * subtracted from takeHit damage.
	 */
	private byte aggression = 0;
	/**
	 * When set, update never scans for new targets.
	 */
	private boolean frozen = false;
	private Creature target = null;
	/**
	 * When this passes, update re-checks reach and either fires or releases the target.
	 */
	private long decisionTime = -1L;
	private long waitUntil = -1L;
	private boolean walking = false;
	/**
	 * End of mode 3; setMode(3) sets it to 5 s ahead, and releaseTarget then shortens it to 1.5 s.
	 */
	private long cooldownUntil = -1L;
	/**
	 * End of a pause started by startDash; on expiry update turns the hero round and resumes
	 * walking.
	 */
	private long dashUntil = -1L;
	private byte mode = 1;

	/**
	 * Indicator drawn above the hero; setMode starts a different animation on it for each mode.
	 */
	private Sprite animation = null;
	public boolean stunned = false;
	private boolean attacked = false;
	public boolean armored = false;

	/**
	 * Target x of a dodge, or -1 when no dodge is running.
	 */
	private short dodgeX = -1;

	/**
	 * Set once death cell 8 has finished.
	 */
	boolean ready;

//-----------------------------------------------------------------------------

	public Hero(short x, short y)
	{
		super((byte)8, x, y);

		// Mode starts at 1 and setMode(1) returns early for an unchanged mode, so the constructor
		// starts mode 1's indicator animation itself.
		animation = new Sprite(11);
		animation.startAnimation(3);
		solid = false;
		// Starts facing right (flag 2); kind stays 0 until readState loads it.
		setFlag(2);
		clearFlag(128);
		speed = (byte)2;
		kind = 0;
	}

//-----------------------------------------------------------------------------

	@Override
	public final void paint(Graphics g)
	{
		// Drawn only when enabled with an effect, or when forced.
		if (!enabled || effect == null)
			if (!forced)
				return;
		// The effect sprite takes the hero's orientation and is drawn at the same -2,-5 offset
		// used for the hero itself.
		if (effect != null)
		{
			effect.orientation = orientation;
			effect.drawAt(posX - 2, posY - 5);
		}
		else
		{
			drawAt(-2, -5);
		}

		if (dead || stuck)
			return;

		// Frame data packs x offset, signed y offset, width and height into the four bytes, with
		// height in the low byte; the indicator sits 5 px above the frame top.
		int fw = getCurrentData();
		int fh = fw & 0xFF;

		animation.drawAt(posX, posY - fh - 5);
	}

//-----------------------------------------------------------------------------

	@Override
	public final void update()
	{
		// Animations keep advancing even while input is suppressed, so sprites stay animated
		// during pauses.
		advanceAnimation();
		animation.advanceAnimation();
		if (effect != null)
			effect.advanceAnimation();

		if (Sprite.game.suppressInput)
			return;

		if (dead)
		{
			// deathTimer is set 3 s after death cell 8 or 9 ends; once it passes, event 9 is
			// raised.
			if (deathTimer != -1L && deathTimer < GameEngine.currentTime)
			{
				Sprite.game.handleEvent(this, (byte)9);
			}
			return;
		}

		if (waitUntil != -1L && waitUntil < GameEngine.currentTime)
		{
			waitUntil = -1L;
			stuck = false;
			applyAction((byte)2);
		}

		if (dead || stuck)
			return;

		// Mode 4 and mode 5 (grabbed) skip all target and movement logic.
		if (mode == 4 || mode == 5)
			return;

		// Decodes the current frame box; e.g. 0xFEF00C14 gives gx = posX-2, gy = posY-16, gw = 12,
		// gh = 20 (the top byte shifts sign-extended).
		int fw = getCurrentData();
		int fh = fw & 0xFF;

		int gx = posX + (fw >> 24);
		int gy = posY + (byte)(fw >> 16);
		int gw = (fw >> 8) & 0xFF;
		int gh = fh;

		// A scheduled attack arms the timer for attackDelay on the first frame it is seen.
		if (hasFlag(512) && super.timer == -1L)
		{
			super.timer = GameEngine.currentTime + attackDelay;
		}
		// Flag 512 stays set after launchAttack resets the timer, so the timer is re-armed and the
		// hero keeps firing every attackDelay until releaseTarget clears the flag.
		if (hasFlag(512) && super.timer != -1L && super.timer < GameEngine.currentTime)
		{
			super.timer = -1L;
			if (canReach(target, Sprite.game.viewport.viewW))
				launchAttack();
			else
				releaseTarget(target);
		}

		// Cooldown over: the hero returns to patrol mode and forgets its target.
		if (mode == 3 && cooldownUntil < GameEngine.currentTime)
		{
			setMode((byte)1);
			target = null;
		}

		if (target != null && decisionTime != -1L && decisionTime < GameEngine.currentTime)
		{
			decisionTime = -1L;
			if (canReach(target, Sprite.game.viewport.viewW))
				launchAttack();
			else
				releaseTarget(target);
		}

		if (target == null)
		{
			if (!frozen && dodgeX == -1 && mode != 6)
			{
				int sp = 0;
				Sprite[] ls = null;

				// Scanning happens only while on screen, from the viewport edge to posX on the
				// side the hero faces, at body height.
				if (Sprite.game.viewport.containsEntity(this))
				{
					if (hasFlag(1))
					{
						sp = Sprite.game.collectSprites(Sprite.game.viewport.viewX, gy, (posX - Sprite.game.viewport.viewX), fh, (byte)0);
					}
					else if (hasFlag(2))
					{
						sp = Sprite.game.collectSprites(posX, gy, (Sprite.game.viewport.viewX + Sprite.game.viewport.viewW) - posX, fh, (byte)0);
					}

					ls = Sprite.game.spriteBuffer;
					if (sp > 0)
					{
						for (int i = 0; i < sp; i++)
						{
							// Each living creature in reach is passed to engage; the loop stops
							// early only if engage leaves mode 0.
							if (((Creature)ls[i]).dead)
								continue;
							if (canReach(((Creature)ls[i]), -1))
							{
								engage(((Creature)ls[i]));
								if (mode == 0)
									break;
							}
						}
					}
				}
			}
		}
		else
		{
			// An existing target is re-evaluated every frame, so the fight-or-flee choice can
			// change as allies or enemies move.
			engage(target);
		}

		Sprite[] aj = null;
		if (walking)
		{
			int pause = 0;

			// Step on while the way ahead is free and there is ground below it
			if (hasFlag(1))
			{
				// A step is taken only if the body box one step ahead is free and a 2 px probe
				// just below the leading edge finds ground or a solid tile, so the hero neither
				// walks into walls nor off ledges.
				if (Sprite.game.isFree(this, gx - speed, gy, gw, gh, true) && (!Sprite.game.isFree(this, gx - speed, gy + 2, 2, gh, true) || Sprite.game.viewport.overlapsSolidTwo(gx - speed, gy + 2, 2, gh)))
				{
					moveBy(-speed, 0);
				}
				else
				{
					// When blocked, Collectibles (type 21) in the blocked step are tried; the
					// first whose takeHit accepts sets a pause of its mode times 250 ms, e.g. mode
					// 2 gives 500 ms.
					int sp = Sprite.game.collectSprites(gx - speed, gy, gw, gh, (byte)21); // 0x15 Collectible type
					aj = Sprite.game.spriteBuffer;
					if (sp > 0)
					{
						for (int i = 0; i < sp; i++)
						{
							if (((Collectible)aj[i]).takeHit(this))
							{
								pause = ((Collectible)aj[i]).mode * 250;
								break;
							}
						}
					}
					// With a pause of 0, startDash only turns the hero round.
					startDash(pause);
				}
			}
			else if (hasFlag(2))
			{
				if (Sprite.game.isFree(this, gx + speed, gy, gw, gh, true) && (!Sprite.game.isFree(this, gx + gw + speed, gy + 3, 2, gh, true) || Sprite.game.viewport.overlapsSolidTwo(gx + gw + speed, gy + 3, 2, gh)))
				{
					moveBy(speed, 0);
				}
				else
				{
					int sp = Sprite.game.collectSprites(gx + speed, gy, gw, gh, (byte)21);
					aj = Sprite.game.spriteBuffer;
					if (sp > 0)
					{
						for (int i = 0; i < sp; i++)
						{
							if (((Collectible)aj[i]).takeHit(this))
							{
								pause = ((Collectible)aj[i]).mode * 250;
								break;
							}
						}
					}
					startDash(pause);
				}
			}
		}

		// Dash/flip timer expired
		if (dashUntil != -1L && dashUntil < GameEngine.currentTime)
		{
			dashUntil = -1L;
			if (hasFlag(1))
			{
				clearFlag(1);
				setFlag(2);
			}
			else if (hasFlag(2))
			{
				clearFlag(2);
				setFlag(1);
			}
			walking = true;
			applyAction((byte)0);
		}

		// Reached dodge target
		if (dodgeX != -1 && (dodgeX - 1) <= posX && (dodgeX + 1) >= posX)
		{
			dodgeX = -1;
			walking = false;
			speed = 2;
			applyAction((byte)2);
			// After a dodge the hero turns back and engages the selected player entity (group 2).
			if (hasFlag(1))
			{
				clearFlag(1);
				setFlag(2);
			}
			else
			{
				clearFlag(2);
				setFlag(1);
			}
			engage((Creature)Sprite.game.entities[2][Sprite.game.selectedIndex]);
			// A reply is scheduled for half of reactDelay unless an earlier decision is still
			// pending.
			if (decisionTime == -1L || decisionTime < System.currentTimeMillis())
			{
				decisionTime = System.currentTimeMillis() + (reactDelay / 2);
			}
		}
	}

//-----------------------------------------------------------------------------

	private void startDash(int delay)
	{
		// A positive delay pauses the hero in place and hides it unless forced; the turn happens
		// when update sees dashUntil pass.
		if (delay > 0 && mode != 6 && dodgeX == -1)
		{
			dashUntil = GameEngine.currentTime + delay;
			walking = false;

			if (!forced)
				enabled = false;

			applyAction((byte)2);
			return;
		}

		if (hasFlag(1))
		{
			clearFlag(1);
			setFlag(2);
		}
		else
		{
			clearFlag(2);
			setFlag(1);
		}

		// In mode 0, mode 6 or during a dodge, hitting an obstacle stops the hero; in mode 6 it
		// then drops into mode 4.
		if ((mode == 0) || (mode == 6) || (dodgeX != -1))
		{
			walking = false;
			applyAction((byte)2);
			if (mode == 6)
				tryRetreat();
		}
	}

//-----------------------------------------------------------------------------

	private boolean canReach(Creature other, int range)
	{
		// Dead, missing or off-screen targets are never reachable.
		if (other == null || other.health <= 0)
			return false;
		if (!Sprite.game.viewport.containsEntity(this))
			return false;

		// A range of -1 disables the horizontal distance limit.
		if (range == -1 || range >= Math.abs(posX - other.posX))
		{
			// The target's posY must lie within 1 px of ours; e.g. at posY 100 only 99 to 101
			// pass.
			if ((other.posY - 2) < posY && ((other.posY + 2) > posY))
			{
				// A wall whose x lies strictly between the two fails the check.
				int edgeX = Sprite.game.viewport.findWallX(posX, posY - 2, hasFlag(1));
				if (other.posX < edgeX && posX > edgeX || other.posX > edgeX && posX < edgeX)
					return false;

				int fw = getCurrentData();
				int fy = (byte)(fw >> 16);
				int fh = fw & 0xFF;

				int gy = posY + fy;

				boolean free = false;
				Sprite[] ls = null;
				int sp = 0;
				// Type 2 sprites are gathered in a band spanning the gap, starting fh above the
				// body top and 2*fh tall.
				if (hasFlag(1))
				{
					sp = Sprite.game.collectSprites(other.posX, gy - fh, posX - other.posX, fh << 1, (byte)2);
				}
				else if (hasFlag(2))
				{
					sp = Sprite.game.collectSprites(posX, gy - fh, other.posX - posX, fh << 1, (byte)2);
				}

				ls = Sprite.game.spriteBuffer;
				if (sp > 0)
				{
					boolean clear = true;
					for (int i = 0; i < sp; i++)
					{
						// Only solid sprites of types other than 8 and 0 can block the line.
						if ((byte)((Sprite)ls[i]).type != (byte)8)
						{
							if ((byte)((Sprite)ls[i]).type != (byte)0)
							{
								if (((Sprite)ls[i]).solid)
								{
									int data = ((Sprite)ls[i]).getCurrentData();
									int otherY;
									// An obstacle whose top is below the body top blocks unless
									// the target itself lies in the band above that top; a taller
									// obstacle blocks if it overlaps the body-height band.
									if ((otherY = ((Sprite)ls[i]).posY + (byte)(data >> 16)) > gy)
									{
										if (hasFlag(1) && !other.collidesWith(other.posX, gy, posX - other.posX, otherY - gy)
												|| hasFlag(2) && !other.collidesWith(posX, gy, other.posX - posX, otherY - gy))
										{
											clear = false;
											break;
										}
									}
									else if (hasFlag(1) && ((Sprite)ls[i]).collidesWith(other.posX, gy, posX - other.posX, fh)
											|| hasFlag(2) && ((Sprite)ls[i]).collidesWith(posX, gy, other.posX - posX, fh))
									{
										clear = false;
										break;
									}
								}
							}
						}
					}

					free = clear;
				}
				else
				{
					// With no sprites in the band, or when facing neither way, the line counts as
					// clear.
					free = true;
				}

				return free;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

//-----------------------------------------------------------------------------

	private void engage(Creature other)
	{
		boolean flag = true;
		int i = 0;

		// Unless forced, applyStun is called when no type 2 sprite lies in the 5 px band above the
		// gap to other.
		if (!forced)
		{
			if (other != null)
			{
				i = Sprite.game.collectSprites(Math.min(posX, other.posX), (posY - 5), Math.abs(posX - other.posX), 5, (byte)2);
				boolean flag1 = false;
				if (i > 0)
					flag1 = true;

				if (!flag1)
				{
					applyStun();
				}
			}
		}

		int fw, fy, fh, gx, gy, gw, gh, dl, dr;

		// Once applyHit has set attacked, which nothing here clears, the strength check is skipped
		// and the hero always fights.
		if (!attacked)
		{
			int enemyScore = 0;
			int ownScore = 0;
			Sprite[] found = null;

			fw = getCurrentData();
			fy = (byte)(fw >> 16);
			fh = fw & 0xFF;

			gx = posX + (fw >> 24);
			gy = posY + fy;
			gw = (fw >> 8) & 0xFF;

			int count = 0;

			// dl and dr are the nearest blocking x to the left and right, searched up to a
			// viewport width away; they bound the sight band.
			dl = Sprite.game.findBlockingX(gx, posY - 2, Sprite.game.viewport.viewW, true);
			dr = Sprite.game.findBlockingX(gx + gw, posY - 2, Sprite.game.viewport.viewW, false);

			Sprite selected = (Creature)Sprite.game.entities[2][Sprite.game.selectedIndex];

			// With no selected entity the hero fights.
			if (selected == null)
			{
				flag = true;
			}
			else
			{
				// count becomes 1 only if the selected entity lies in the sight band on the facing
				// side.
				if (hasFlag(1))
				{
					if (selected.collidesWith(Math.max(gx - Sprite.game.viewport.viewW, dl), gy, gx - Math.max(gx - Sprite.game.viewport.viewW, dl), fh))
						count = 1;
				}
				else if (hasFlag(2))
				{
					if (selected.collidesWith(gx, gy, Math.min(gx + Sprite.game.viewport.viewW, dr) - gx, fh))
						count = 1;
				}

				if (count != 0)
				{
					// Enemy strength is the sum of moveSpeed over type 0 creatures in a 160 px
					// window centred on the selected entity.
					count = Sprite.game.collectSprites(selected.posX - 80, gy, 0xa0, fh, (byte)0);
					found = Sprite.game.spriteBuffer;
					if (count >= 0)
					{
						for (int k = 0; k < count; k++)
						{
							enemyScore += ((Creature)found[k]).moveSpeed;
						}
					}
				}

				// Allies are counted only if they are in group 1, within 5 px vertically, alive,
				// not stuck and not in mode 4 or 0; others must also be in the sight band with no
				// type 2 sprite between.
				for (int m = 0; m < Sprite.game.entityCounts[1]; m++)
				{
					Hero ally = (Hero)Sprite.game.entities[1][m];
					if (Math.abs(ally.posY - posY) > 5)
						continue;
					if (ally.dead || ally.stuck)
						continue;
					if (ally.mode == 4)
						continue;
					if (ally.mode == 0)
						continue;

					if (ally == this)
					{
						ownScore += weight;
					}
					else
					{
						if (ally.collidesWith(Math.max(gx - Sprite.game.viewport.viewW, dl), gy, Math.min(gx + Sprite.game.viewport.viewW, dr) - Math.max(gx - Sprite.game.viewport.viewW, dl), fh)
								&& Sprite.game.collectSprites(posX > ally.posX ? ally.posX : posX, gy, posX > ally.posX ? (posX - ally.posX) : (ally.posX - posX), fh, (byte)2) <= 0)
						{
							ownScore += ally.weight;
						}
					}
				}

				// e.g. enemies with moveSpeed 3 and 4 (7) against own weight 5 plus an ally's 3
				// (8) means fight; if the selected entity is out of sight enemyScore stays 0.
				flag = (enemyScore <= ownScore);
			}
		}

		if (!flag)
		{
			fw = getCurrentData();
			fy = (byte)(fw >> 16);
			fh = fw & 0xFF;

			gx = posX + (fw >> 24);
			gy = posY + fy;
			gw = (fw >> 8) & 0xFF;
			gh = fh;

			releaseTarget(other);

			int distance = Sprite.game.distanceToPlayer(this);

			// Flight is viable when 5 steps behind the hero are free and there is ground one step
			// behind.
			boolean viable = (hasFlag(1) && Sprite.game.isFree(this, gx + 5 * speed, gy, gw + 5 * speed, gh, true) && !Sprite.game.isFree(this, gx + speed, gy + 2, 2, gh, true))
					|| (hasFlag(2) && Sprite.game.isFree(this, gx - (5 * speed), gy, gw + 5 * speed, gh, true) && !Sprite.game.isFree(this, gx - speed, gy + 2, 2, gh, true));

			// At least 96 px from the player with room behind: turn round and run at speed 4 in
			// mode 6; otherwise fall back to mode 4.
			if (distance >= 96 && viable)
			{
				if (hasFlag(1))
				{
					clearFlag(1);
					setFlag(2);
				}
				else if (hasFlag(2))
				{
					clearFlag(2);
					setFlag(1);
				}
				setMode((byte)6);

				applyAction((byte)27);
				animation.startAnimation(1);
				speed = 4;
				walking = true;
			}
			else
			{
				tryRetreat();
			}
		}
		else
		{
			if (!hasFlag(512))
			{
				// The attack is scheduled only when no decision is pending; setMode(2) then arms
				// decisionTime, so either timer can trigger the first shot.
				if (decisionTime == -1L)
				{
					setFlag(512);
					super.timer = -1L;
				}

				target = other;
				setMode((byte)2);
			}
		}
	}

//-----------------------------------------------------------------------------

	private void launchAttack()
	{
		// No new shot while placed and already showing a shot cell (1, 12, 13 or 14).
		if (placed && ((cellX == 1) || (cellX == 12) || (cellX == 14) || (cellX == 13)))
			return;

		// A target carrying flag 256 passes it to this hero, which then uses the flag-256 action
		// set.
		if (target.hasFlag(256))
		{
			setFlag(256);
			applyAction((byte)11);
		}

		if (hasFlag(256))
		{
			applyAction((byte)12);
		}
		else
		{
			applyAction((byte)1);
		}

		// The hero turns toward the target before firing so the shot type matches its facing.
		if (hasFlag(1) && target.posX > posX)
		{
			clearFlag(1);
			setFlag(2);
		}
		else if (hasFlag(2) && target.posX < posX)
		{
			clearFlag(2);
			setFlag(1);
		}

		int shotType = -1;
		// Shot type depends on cellX and facing; any other cell fires nothing.
		switch (cellX)
		{
			case 1:
			case 12:
				shotType = hasFlag(1) ? (byte)6 : (byte)2;
				break;
			case 13:
				shotType = hasFlag(1) ? (byte)5 : (byte)3;
				break;
			case 14:
				shotType = hasFlag(1) ? (byte)7 : (byte)1;
				break;
		}

		if (shotType != -1)
		{
			// Shot range is 34 px with flag 256, otherwise 30, or 0 when facing neither way; the
			// shot starts at getTopY and goes into entity group 5.
			Shot shot = new Shot(this, posX, (short)getTopY(), (byte)shotType, (short)Math.abs(posX - (hasFlag(1) ? (short)(posX - (hasFlag(256) ? 34 : 30)) : hasFlag(2) ? (short)(posX + (hasFlag(256) ? 34 : 30)) : posX)), (byte)0);
			Sprite.game.addEntity(shot, (byte)5);
		}

		super.timer = -1L;
	}

//-----------------------------------------------------------------------------

	public final void releaseTarget(Creature other)
	{
		// Requests for any creature other than the current target are ignored.
		if (target != other)
			return;

		clearFlag(512);

		if (hasFlag(256))
		{
			clearFlag(256);
			// In cell 11 or 12, flag-256 poses revert to action 2 when startFlag is 0 and to
			// action 0 otherwise.
			if ((cellX == 11) || (cellX == 12))
				applyAction((startFlag == 0) ? (byte)2 : (byte)0);
		}

		target = null;

		// setMode(3) sets a 5 s cooldown, which is then cut to 1.5 s here.
		if (!dead)
		{
			setMode((byte)3);
			cooldownUntil = GameEngine.currentTime + 1500L;
		}
	}

//-----------------------------------------------------------------------------

	public final int getTopY()
	{
		// e.g. posY 100 gives 70, or 76 with flag 256.
		return (hasFlag(256) ? posY - 19 : posY - 25) - 5;
	}

//-----------------------------------------------------------------------------

	private void moveBy(int dx, int dy)
	{
		// The position is clamped to [0, widthPx] and [0, heightPx], and event 0 is raised only
		// when it actually changed.
		short ox = posX;
		short oy = posY;

		posX += dx;

		if (posX < 0)
			posX = 0;
		else if (posX > Sprite.game.viewport.widthPx)
			posX = Sprite.game.viewport.widthPx;

		posY = posY;

		if (posY < 0)
			posY = 0;
		else if (posY > Sprite.game.viewport.heightPx)
			posY = Sprite.game.viewport.heightPx;

		if (posX != ox || posY != oy)
		{
			Sprite.game.handleEvent(this, (byte)0);
		}
	}

//-----------------------------------------------------------------------------

	public final void applyHit(Sprite attacker, short hit)
	{
		if (dead || stuck)
			return;

		// In mode 4 or with no target, the hero locks onto the attacker and marks itself attacked,
		// so engage no longer weighs strength.
		if (mode == 4 || target == null)
		{
			attacked = true;
			target = (Creature)attacker;

			decisionTime = GameEngine.currentTime + reactDelay;

			setMode((byte)2);
		}

		// The hero turns to face the attacker before the aggression roll, so even a shrugged-off
		// hit turns it.
		if (attacker.posX < posX)
		{
			if (hasFlag(2))
			{
				clearFlag(2);
				setFlag(1);
			}
		}
		else if (attacker.posX > posX)
		{
			if (hasFlag(1))
			{
				clearFlag(1);
				setFlag(2);
			}
		}

		// When Oscillator.random(100) is below aggression the hit does no damage.
		if ((Oscillator.random(100) < aggression))
			return;

		Sprite.game.handleEvent(this, (byte)7);
		super.health -= hit;

		if (super.health > 0)
		{
			// A surviving hero re-targets the attacker and re-runs engage.
			target = (Creature)attacker;
			engage(target);

			// The first hit opens a 300 ms window. A later hit after it plays reaction 39 unless
			// already in it, and onStateChanged clears the window.
			if (super.timeout == -1L)
			{
				super.timeout = GameEngine.currentTime + 300L;
			}
			else if (super.timeout < GameEngine.currentTime && cellX != 39)
			{
				applyAction((byte)39);
			}
		}
		else
		{
			die(attacker);
			return;
		}

		walking = false;
	}

//-----------------------------------------------------------------------------

	public final void die(Sprite attacker)
	{
		// Only the first call counts. A kill by GameEngine leaves health above 0, so it is zeroed:
		// otherwise the end of animation 9 would count the death as a capture.
		if (dead)
			return;
		dead = true;
		deathTimer = -1L;
		super.health = 0;
		// Death in mode 4 bumps counter 1; otherwise counter 0 if the attacker is type 0, else
		// counter 2.
		if (mode != 4)
		{
			if (attacker != null && attacker.type == (byte)0)
				Sprite.game.incrementCounter((byte)0);
			else
				Sprite.game.incrementCounter((byte)2);
		}
		else
		{
			Sprite.game.incrementCounter((byte)1);
		}

		int sp;

		// The 48x20 area on the side away from the attacker is checked: empty gives action 8, a
		// type 2 sprite there gives 9.
		if (attacker != null && attacker.posX > posX)
			sp = Sprite.game.collectSprites(posX - 48, posY - 20, 48, 20, (byte)2);
		else
			sp = Sprite.game.collectSprites(posX, posY - 20, 48, 20, (byte)2);

		if (sp == 0)
			applyAction((byte)8);
		else
			applyAction((byte)9);

		// For kind 8, applyAction drops actions 8 and 9, so only action 48 takes effect.
		if (kind == (byte)8)
		{
			applyAction((byte)48);
		}

		Sprite.game.handleEvent(this, (byte)8);
		return;
	}

//-----------------------------------------------------------------------------

	public final void takeHit(Sprite attacker)
	{
		if (dead || stuck)
			return;

		// e.g. 40 px away with random 3 and aggression 25: 8+3-(40/16*2 = 4) = 7, minus 25/10 = 2,
		// gives 5.
		int dmg = 8 + Oscillator.random(5) - ((Math.abs(posX - attacker.posX) / 16) << 1);
		dmg -= aggression / 10;
		super.health -= dmg;

		if (super.health > 0)
		{
			// The flinch is skipped while dodging or in mode 6, so those moves are not
			// interrupted.
			if (dodgeX == -1 && mode != 6)
			{
				applyAction((byte)39);
				walking = false;
			}
			return;
		}

		// Death here passes null, so die counts it as counter 2 unless in mode 4 and checks the
		// area to the right.
		die(null);
	}

//-----------------------------------------------------------------------------

	public final void startTimer()
	{
		if (target == null || dead || stuck || mode == 4)
			return;
		engage(target);
	}

//-----------------------------------------------------------------------------

	public final void startGrab(Creature grabber)
	{
		// A second grab by the same grabber, or with no target, releases the hero with action 10.
		if (stuck && (target == grabber || target == null))
		{
			applyAction((byte)10);
			waitUntil = -1L;
			target = null;
			return;
		}

		// Mode 5 freezes update's logic until the grab ends; cell 9 finishing calls
		// target.finishGrab.
		setMode((byte)5);
		target = grabber;
		stuck = true;

		applyAction((byte)9);
		Sprite.game.handleEvent(this, (byte)27);
	}

//-----------------------------------------------------------------------------

	public final void dodge(boolean toLeft, byte cause)
	{
		if (dead || stuck)
			return;

		// dodgeX is 48 px away, which update detects on arrival.
		dodgeX = (short)(toLeft ? posX - 48 : posX + 48);
		setMode((byte)1);

		applyAction((byte)27);
		speed = 4;
		walking = true;

		if (toLeft)
		{
			clearFlag(2);
			setFlag(1);
		}
		else
		{
			clearFlag(1);
			setFlag(2);
		}

		// Cause 24 delays the next decision by reactDelay plus 2.5 s and the attack timer by a
		// further 0.5 s.
		if (cause == 24)
		{
			decisionTime = System.currentTimeMillis() + reactDelay + 2500L;
			super.timer = decisionTime + 500L;
		}
	}

//-----------------------------------------------------------------------------

	public final void reactTo(Creature source, byte cause)
	{
		if (dead || stuck)
			return;

		// While in mode 2 only cause 24 gets through.
		if (mode == 2 && cause != 24)
			return;

		switch (cause)
		{
			case 1:
			case 19:
			case 22:
			case 23:
			case 25:
			case 26:
				if (source.posX > posX && hasFlag(1))
				{
					clearFlag(1);
					setFlag(2);
				}
				else if (source.posX < posX && hasFlag(2))
				{
					clearFlag(2);
					setFlag(1);
				}
				break;
			// Cause 20 is ignored when the source is behind the hero.
			case 20:
				if (source.posX > posX && hasFlag(1) || source.posX < posX && hasFlag(2))
					return;
		}

		walking = false;
		applyAction((byte)2);

		if (cause != 24)
		{
			// Only causes 23 and 25 engage the source itself; cause 24 skips engage entirely.
			engage((cause != 23 && cause != 25) ? null : source);
		}

		switch (cause)
		{
			default:
				// e.g. with reactDelay 600: default 300 ms, causes 23, 25 and 1 700 ms, cause 24
				// 2600 ms.
				decisionTime = GameEngine.currentTime + (reactDelay >> 1);
				break;
			case 23:
			case 25:
				decisionTime = GameEngine.currentTime + reactDelay + 100L;
				break;
			case 24:
				decisionTime = GameEngine.currentTime + reactDelay + 2000L;
				break;
			case 1:
				decisionTime = GameEngine.currentTime + reactDelay + 100L;
				break;
		}

		// Setting timer blocks update from re-arming the attack timer until 100 ms after the
		// decision.
		super.timer = decisionTime + 100L;
		return;
	}

//-----------------------------------------------------------------------------

	public final void moveToX(int x)
	{
		// Mode 3 gives a 5 s cooldown, after which update returns the hero to patrol.
		setMode((byte)3);

		if (posX > x && hasFlag(2))
		{
			clearFlag(2);
			setFlag(1);
		}
		else if (posX < x && hasFlag(1))
		{
			clearFlag(1);
			setFlag(2);
		}

		setCell(3, 0);
	}

//-----------------------------------------------------------------------------

	public final short damage()
	{
		// e.g. minSpeed 2, maxSpeed 6 gives Oscillator.random(4) + 2.
		return (short)(Oscillator.random(maxSpeed - minSpeed) + minSpeed);
	}

//-----------------------------------------------------------------------------

	public final void tryRetreat()
	{
		// Enters mode 4 once; mode 4 blocks update's logic, so the hero stays in it.
		if (mode == 4 || dead || stuck)
			return;
		setMode((byte)4);
		return;
	}

	// A flash halts the hero as a fright does.
	public final void startDash()
	{
		tryRetreat();
	}

//-----------------------------------------------------------------------------

	public final void alert()
	{
		// Makes the hero visible again, but only while it is walking.
		if (!walking)
			return;

		enabled = true;
	}

//-----------------------------------------------------------------------------

	public final void onStateChanged()
	{
		// Chooses a follow-up action from the current cellX.
		switch (cellX)
		{
			case 1:
				// After a shot the hero idles unless another attack is scheduled.
				if (!hasFlag(512))
					applyAction((byte)2);
				break;
			case 6:
				applyAction((byte)7);
				break;
			case 9:
				// A grab cell ends: while alive the grab is completed by the grabber, or counter 3
				// is bumped without one; a dead hero starts its 3 s death timer.
				if (super.health > 0)
					if (target != null)
						target.finishGrab();
					else
						Sprite.game.incrementCounter((byte)3);
				else
					deathTimer = GameEngine.currentTime + 3000L;
				break;
			case 39:
				applyAction((byte)2);
				// Clears the 300 ms hit window opened in applyHit.
				super.timeout = -1L;
				break;
			case 46:
				applyAction((byte)47);
				break;
			case 48:
				applyAction((byte)49);
				break;
			case 8:
				deathTimer = GameEngine.currentTime + 3000L;
				ready = true;
				break;
		}
	}

//-----------------------------------------------------------------------------

	public final boolean isReady()
	{
		return (!dead && !stuck && super.health > 0 && mode == 2);
	}

	public final boolean isAlive()
	{
		return (!dead && !stuck && super.health > 0);
	}

//-----------------------------------------------------------------------------

	@Override
	protected final void readState(DataInputStream dis, Sprite[] entities, boolean initial)
	throws IOException
	{
		// Stream order is kind, startFlag, flag bits, health, attackDelay, reactDelay, weight,
		// minSpeed, maxSpeed, aggression, layer. reset must follow kind and precede the rest.
		kind = (byte)dis.read();
		// reset runs after kind is read and before the rest are loaded, so it cannot overwrite
		// them.
		reset();
		startFlag = (byte)dis.read();
		walking = (startFlag == 0);

		int flags = dis.read();
		// Flag bits: 1 faces left with orientation 2, 2 stunned, 4 armored, 8 frozen; e.g. 0x09
		// gives a left-facing frozen hero.
		orientation = (flags & 1) > 0 ? (byte)2 : (byte)3;

		stunned = (flags & 2) > 0;
		armored = (flags & 4) > 0;
		frozen = (flags & 8) > 0;

		if (orientation == 2)
		{
			clearFlag(2);
			setFlag(1);
		}

		// The hero starts hidden; paint draws it only when enabled with an effect, or when forced.
		enabled = false;
		forced = false;
		if (stunned)
		{
			applyStun();
		}

		// Health comes from a single signed byte.
		super.health = (short)dis.readByte();
		attackDelay = (short)dis.readShort();
		reactDelay = (short)dis.readShort();
		weight = (byte)dis.readByte();
		minSpeed = (byte)dis.readByte();
		maxSpeed = (byte)dis.readByte();
		aggression = (byte)dis.readByte();
		layer = (byte)dis.readByte();

		// Kind 8 uses sprite set 0, all others set 2.
		if (kind == (byte)8)
			sheet = SpriteSet.acquire(0, 0);
		else
			sheet = SpriteSet.acquire(2, 0);

		if (walking)
		{
			applyAction((byte)0);
			if (!stunned)
			{
				// Walkers that are not stunned get effect sprite 29, which paint needs in order to
				// draw them.
				effect = new Sprite(29);
				effect.startAnimation(0);
			}
			speed = (byte)2;
		}
		else
		{
			applyAction((byte)2);
		}
	}

//-----------------------------------------------------------------------------

	private void setMode(byte newMode)
	{
		// Same-mode calls are ignored, so entry actions and timers are not restarted.
		if (mode == newMode)
			return;

		switch (newMode)
		{
			case 0:
				walking = false;
				animation.startAnimation(1);
				break;
			case 1:
				animation.startAnimation(3);
				walking = (startFlag == 0);
				cooldownUntil = -1L;
				if (walking)
				{
					applyAction((byte)0);
					speed = (byte)2;
				}
				else
				{
					applyAction((byte)2);
				}
				break;
			case 2:
				walking = false;
				decisionTime = GameEngine.currentTime + reactDelay;
				animation.startAnimation(0);
				applyAction((byte)2);
				break;
			case 4:
				clearFlag(512);
				target = null;
				walking = false;
				applyAction((byte)6);
				animation.startAnimation(2);
				break;
			case 3:
				walking = false;
				animation.startAnimation(4);
				// 2500 << 1 is a 5000 ms cooldown.
				cooldownUntil = GameEngine.currentTime + (2500L << 1);
				applyAction((byte)2);
				break;
		}

		// Modes 5 and 6 have no entry actions; only the value is stored.
		mode = newMode;
	}

//-----------------------------------------------------------------------------

	public final boolean saveState(int slot, Collectible collectible)
	{
		if (super.health <= 0)
			return false;

		// Slot layout: uid, x, y, health plus 256 if forced, and 8 if stuck plus mode; e.g. health
		// 12 forced stores 268.
		Sprite.game.pendingSlots[slot] = new short[5];
		Sprite.game.pendingSlots[slot][0] = uid;
		Sprite.game.pendingSlots[slot][1] = posX;
		Sprite.game.pendingSlots[slot][2] = posY;
		Sprite.game.pendingSlots[slot][3] = (short)(super.health + (forced ? 256 : 0));

		Sprite.game.pendingSlots[slot][4] = (short)((stuck ? 8 : 0) + mode);
		return true;
	}

//-----------------------------------------------------------------------------

	public final void restoreState(int slot)
	{
		// Slots saved by another uid are ignored.
		if (Sprite.game.pendingSlots[slot][0] != uid)
			return;

		posX = Sprite.game.pendingSlots[slot][1];
		posY = Sprite.game.pendingSlots[slot][2];
		// The low byte restores health, e.g. 268 gives 12, and bit 256 re-applies the stun.
		super.health = (short)(Sprite.game.pendingSlots[slot][3] & 0xFF);

		if ((Sprite.game.pendingSlots[slot][3] & 256) > 0)
		{
			applyStun();
		}

		setMode((byte)(Sprite.game.pendingSlots[slot][4] & 7));
		// A hero saved while stuck comes back stuck, with action 10 and counter 3 bumped.
		if ((Sprite.game.pendingSlots[slot][4] & 8) > 0)
		{
			walking = false;
			stuck = true;
			applyAction((byte)10);
			Sprite.game.incrementCounter((byte)3);
		}
	}

//-----------------------------------------------------------------------------

	protected final void applyAction(byte action)
	{
		// Kind 8 drops actions 4 to 45, so e.g. 8, 9, 27 and 39 have no effect, while 0 to 3 and
		// 46 and up pass.
		if (kind == 8 && action > 3 && action < 46)
			return;

		setState(action);
	}

//-----------------------------------------------------------------------------

	public final void dispose()
	{
		// The indicator sprite is released and nulled before the superclass disposes the rest.
		if (animation != null)
		{
			animation.dispose();
			animation = null;
		}
		super.dispose();
	}
}
