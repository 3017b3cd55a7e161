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
 * animations 0 walk, 1 use (played once), 2 stand, 3 crouch, 4 hurt (once), 5 die (once, ending
 * on its last frame), 6 cower, 7 jump or fall, 8 climb. The frame box is the body: its bottom
 * edge is at posY.
 *
 * <p>Every mode walks (keys 4 and 6), crouches while 8 is held, jumps (2), climbs a ladder it
 * stands at (2) together with the members next to it, and can be switched to (*). The use key
 * (5) does what the mode can do; 1 and 3 turn left or right first and then use:
 * <pre>
 *   0  grabs a box (type 1) by walking into it, then drags or pushes it along; 5 lets go
 *   1  throws a coin (type 17, one of the coins collected) that startles the heroes where it lands
 *   2  shoots; each shot costs one gem (the HUD shows gems for this mode)
 *   3  captures the hero it stands at; a capture counts for stages won by capturing heroes
 *   4  uses the monster or bomb it touches: the monster strikes away from it and the heroes ahead
 *      notice; the bomb's fuse is lit
 *   5  (the second party of stage 4) roars: heroes and players in its line of sight retreat, and
 *      the members behind it cower for 4.5 s
 * </pre>
 * When the last member able to go on falls, the stage ends as a failure.
 */
public class Creature extends Actor {
}
