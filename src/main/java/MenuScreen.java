/*
 * Drives the game's menu and information screens as a state machine keyed by the byte field state.
 * The constructor picks a starting state from a mode, paint draws whatever that state shows, and
 * handleKey turns key codes into cursor moves, scrolling or a pending action. update animates rows
 * sliding in and out, and when a slide-out finishes it either runs the stored soft-key action
 * (slideNext) or dispatches the item under the cursor. leftKey and rightKey are both indexes into
 * GameEngine.menuLabels for the soft-key captions and the action codes handed to update.
 * saveState, showNotice and openLanguageSelect store the current state, cursor and keys so that
 * actions 15 and 17 can return to them later.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Several statics (textWidth, lineHeight, rowSpacing, cursorSprite) are read here but never
 * assigned in this class, and softKeyBarHeight is shared by every instance.
 */
public final class MenuScreen
{
    /**
     * Mode passed to the constructor; drawAbout draws its text only when this is 3.
     */
    private byte menuMode = -1;
    /**
     * Current screen: -1 is the main list, 0 the settings list, 1 the language picker and 10 the
     * level list, while the other values are text, record or result views chosen in paint.
     */
    private byte state = -1;
    /**
     * State to return to, written by saveState, showNotice and openLanguageSelect and read back by
     * actions 15, 17 and language confirmation.
     */
    private byte savedState = -1;
    private byte savedLeftKey = -1;
    private byte savedRightKey = -1;
    /**
     * Item codes of the main list; each code is both the menuLabels index of its caption and the
     * case that update dispatches on when it is chosen.
     */
    private byte[] mainItems = null;
    /**
     * Level entries, coded 103 upwards; their captions come from GameEngine.levelNames by
     * position.
     */
    private byte[] levelItems = null;
    /**
     * Settings item codes; drawMenu shows each as two rows, a caption and its current value.
     */
    private byte[] subItems = null;
    private byte[] languageItems = null;
    /**
     * Current value index for each settings row, rebuilt by buildSubIndices after every change.
     */
    static byte[] subIndices = null;
    /**
     * Selected row; in state 0 it indexes settings options, and in state 1 it indexes
     * game.languages.
     */
    private byte cursor = -1;
    /**
     * Counts up once per update and wraps after 21; the cursor arrows change frame at 10.
     */
    private byte blinkTimer = 0;
    private byte savedCursor = -1;
    /**
     * Value being edited for the settings row under the cursor, reloaded through readSetting
     * whenever the cursor moves in state 0.
     */
    private byte subValue = -1;
    /**
     * Caption index and action code for the left soft key; -1 hides the key and disables it.
     */
    private byte leftKey = -1;
    private byte rightKey = -1;
    private static int titleTop = 5;
    static int textWidth;
    public int scrollY;
    int contentHeight;
    /**
     * -1 means no scrolling, 0 scrolls up and 1 scrolls down by 4 px per update until clearScroll
     * resets it.
     */
    private byte scrollMode = -1;
    /**
     * Pixel spread of the rows; the rows slide in while it falls to 0 and slide out while it
     * climbs back to slideTarget.
     */
    private int slideOffset;
    private int slideTarget;
    /**
     * Static height of the soft-key bar, grown to 17 while sliding in and shrunk to 0 while
     * sliding out.
     */
    private static int softKeyBarHeight;
    /**
     * Holds one of the three SLIDE_ constants: IDLE while entering, STILL while input is accepted,
     * MOVING while leaving.
     */
    private byte slideState;
    /**
     * Set once the soft-key bar reaches full height; states outside update's list use it as the
     * end of their entrance.
     */
    private boolean slideDone;
    /**
     * Action code that update runs when the slide-out ends, copied from a soft key or set to 0 by
     * a language pick.
     */
    private byte slideNext;
    /**
     * When false at the end of a slide-out, update dispatches items[cursor] instead of slideNext.
     */
    private boolean slideHasAction;
    /**
     * Extra vertical spread per row during the slide; resetLayout multiplies it by the row count.
     */
    private int slideRowHeight = 35;

    private static byte SLIDE_IDLE = 1;
    private static byte SLIDE_STILL = 2;
    private static byte SLIDE_MOVING = 3;

    public static int lineHeight;
    public static int rowSpacing;

    public static Sprite cursorSprite = null;
    private GameEngine game;

    private String wapLink;

    /**
     * Indexed by settings option: an empty row marks the language option, drawn from the logo
     * strip, and the other row lists menuLabels indexes for the values.
     */
    private static final byte[][] optionValues =
    {
        new byte[0],
        {26, 23}
    };

    /**
     * Wrapped GameEngine.title, shown in state 66.
     */
    private String[] infoLines;
    /**
     * Wrapped GameEngine.subtitle, shown in state 68.
     */
    private String[] tipLines;
    /**
     * Wrapped prompt or notice text for states 5, 19 and 22.
     */
    private String[] textLines;
    /**
     * Wrapped text for states 15 to 17, filled by constructor modes 10 to 12.
     */
    private String[] bodyLines;
    /**
     * Step counter of the result tally in state 6; paint reveals each part once it passes a
     * threshold.
     */
    private int animTick;
    /**
     * Time in ms at which animTick next advances; -1 stops the tally animation.
     */
    private long deadline = -1L;

    private Sprite leftSprite;
    private Sprite rightSprite;

    /**
     * Language shown in the settings row; it stays -1 until drawMenu reads save byte 0.
     */
    private int langIndex = -1;
    /**
     * Logo strip holding one frame per language, loaded from /l.png.
     */
    private Image logoImage = null;

    /**
     * -1 before the record check, -2 after a check that found no new record, otherwise the row of
     * the new record.
     */
    private int recordIndex = -1;

    /**
     * Sets state, soft keys and text for the given mode, then loads images and positions the
     * slide; modes not listed keep state -1.
     */
    public MenuScreen(byte mode)
    {
        this.menuMode = mode;
        this.game = GameEngine.instance;

        switch (mode)
        {
        case 0:
            buildMainMenu();
            break;
        case 1:
            // Mode 1 starts on a fixed list at state -1, with settings items ready for the
            // settings row.
            this.mainItems = new byte[] {8, 9, 4, 5, 10};
            initSubItems();
            this.cursor = 0;
            this.tipLines = TextRenderer.wrapText(GameEngine.subtitle, textWidth - 5, 0);
            break;
        case 2:
            // Mode 2 is the result tally; both sprites begin on cell 0 and the first step comes
            // one second after construction.
            this.leftSprite = new Sprite(17);
            this.rightSprite = new Sprite(17);
            this.leftSprite.setCell(0, 0);
            this.rightSprite.setCell(0, 0);
            Sprite.clearSprites();
            this.animTick = 1;
            this.deadline = System.currentTimeMillis() + 1000L;
            this.mainItems = null;
            this.cursor = -1;
            this.state = 6;
            // While a result is being shown only the left key, with caption 0, is offered.
            if (game.showingResult) {
                this.leftKey = 0;
                break;
            }
            this.leftKey = 10;
            this.rightKey = 18;
            break;
        case 3:
            // Inside case 3 menuMode equals 3, so state is set to 72, the view drawn by drawAbout.
            this.state = (this.menuMode == 3) ? (byte) 72 : (byte) 9;
            this.scrollY = 0;
            this.leftKey = 0;
            break;
        case 6:
            this.state = 6;
            break;
        case 10:
        case 11:
        case 12:
            // Mode 11, and mode 12 with setting 5 equal to 3, take the first branch. Mode 10 shows
            // menuLabels[50], and mode 12 otherwise shows menuLabels[51].
            if (mode != 10 && (mode != 12 || GameEngine.readSaveByte((byte) 5) == 3)) {
                if (mode == 12) {
                    this.bodyLines = TextRenderer.wrapText(GameEngine.menuLabels[52], textWidth, 0);
                } else {
                    int difficulty = GameEngine.readSaveByte((byte) 5);
                    Oscillator.loadTextSlot(game.loadedLanguage, (byte) (difficulty + 7));
                    this.bodyLines = TextRenderer.wrapText(GameEngine.textLines[0], textWidth, 0);
                }
            } else {
                this.bodyLines = TextRenderer.wrapText(GameEngine.menuLabels[mode == 10 ? 50 : 51], textWidth, 0);
            }
            // Ten extra pixels are kept below the text for the scroll limit in update.
            this.contentHeight = this.bodyLines.length * rowSpacing + 10;
            // Maps modes 10, 11 and 12 onto states 15, 16 and 17 (for example 12 + 15 - 10 = 17).
            this.state = (byte) (mode + 15 - 10);
            this.leftKey = 0;
            break;
        case 13:
            // Mode 13 opens the record table in state 18, which checks totalScore for a new record
            // on its first paint.
            this.state = 18;
            this.savedCursor = 0;
            buildMainMenu();
            this.leftKey = 15;
            break;
        case 15:
        {
            int resultAnim;
            // Picks the sprite animation from the medal counts: gold 2 with no silver or bronze
            // gives 3, gold 3 and bronze 1 gives 2, and gold 0 gives 1.
            if (game.goldCount > 0 && game.silverCount == 0 && game.bronzeCount == 0) {
                resultAnim = 3;
            } else if (game.goldCount > game.bronzeCount) {
                resultAnim = 2;
            } else {
                resultAnim = 1;
            }
            this.leftSprite = new Sprite(17);
            this.leftSprite.startAnimation(resultAnim);
            this.state = 12;
            this.savedCursor = 0;
            buildMainMenu();
            this.leftKey = 0;
            break;
        }
        case 78:
            this.state = 78;
            this.leftKey = 0;
            break;
        default:
            break;
        }
        // Images are loaded before resetLayout so the following paint can use the title image.
        game.loadImages();
        resetLayout();
    }

    /**
     * Drops the title image reference and disposes both result sprites, leaving the fields null so
     * a second call does nothing to them.
     */
    public final void release() {
       game.titleImage = null;
       if (this.leftSprite != null) {
          this.leftSprite.dispose();
          this.leftSprite = null;
       }

       if (this.rightSprite != null) {
          this.rightSprite.dispose();
          this.rightSprite = null;
       }
    }

    private void initSubItems() {
       this.subItems = new byte[]{14, 13};
       this.buildSubIndices();
    }

    /**
     * Replaces the static subIndices with one readSetting value per settings item, in subItems
     * order.
     */
    private void buildSubIndices()
    {
       subIndices = new byte[this.subItems.length];

       for (int n = 0; n < subIndices.length; ++n) {
          subIndices[n] = readSetting(this.subItems[n]);
       }
    }

    /**
     * Builds the main list from fixed codes, adds the link entry and the continue entry when they
     * apply, then sizes the level list and resets the cursor.
     */
    private void buildMainMenu()
    {
        // Save byte 4 holds the reached level; -1, unset, counts as 0.
        int savedLevel = GameEngine.readSaveByte((byte) 4);
        if (savedLevel == -1) {
          savedLevel = 0;
        }

        Vector<Byte> items = new Vector<Byte>();
        items.addElement(new Byte((byte) 1));
        items.addElement(new Byte((byte) 2));
        items.addElement(new Byte((byte) 4));
        items.addElement(new Byte((byte) 3));
        items.addElement(new Byte((byte) 5));
        items.addElement(new Byte((byte) 6));
        items.addElement(new Byte((byte) 7));
        // A WAP-LINK application property that is missing, empty or unreadable leaves the link
        // entry out.
        try
        {
        	wapLink = AcenMIDlet.instance.getAppProperty("WAP-LINK");
        	if (wapLink != null && wapLink.equals(""))
        		wapLink = null;
		} catch (Exception e) {
		}
        // The link entry goes in at position 2, before the continue entry is inserted at the
        // front.
        if (wapLink != null)
        	items.insertElementAt(new Byte((byte) 57), 2);

        // With a saved level from 1 to 6 a continue entry (code 0) heads the list, so level 3 with
        // a link gives {0, 1, 2, 57, 4, 3, 5, 6, 7}.
        if (savedLevel != 0 && savedLevel < 7) {
           items.insertElementAt(new Byte((byte) 0), 0);
        }

        this.mainItems = new byte[items.size()];

        for (int n = 0; n < items.size(); ++n) {
           this.mainItems[n] = items.elementAt(n).byteValue();
        }

        // If save byte 5 is 0, one entry is offered per reached level, at least one; otherwise six
        // are offered. A saved level of 3 gives codes 103, 104 and 105.
        this.levelItems = new byte[GameEngine.readSaveByte((byte) 5) == 0 ? (savedLevel == 0 ? 1 : savedLevel) : 6];

        for (int n = 0; n < this.levelItems.length; ++n) {
           this.levelItems[n] = (byte) (n + 103);
        }

        this.initSubItems();
        this.cursor = 0;
        // The label lists are wrapped from GameEngine text, so they wait until a language is loaded.
        if (GameEngine.instance.loadedLanguage != -1) {
           this.loadLists();
        }
    }

    /**
     * Anchor 17 is Graphics.HCENTER | TOP, so x is the centre of the text.
     */
    private static void drawMenuItem(String text, int x, int y, boolean highlighted) {
       TextRenderer.drawText(highlighted ? GameEngine.highlightFont : 0, text, x, y, 17);
    }

    /**
     * Returns to the entering slide and sets a start offset that puts every row below the screen.
     */
    public final void resetLayout() {
       this.slideState = SLIDE_IDLE;
       this.slideDone = false;
       if (this.state == -1) {
          // Screen height plus one row spread per entry, for example 320 + 7 * 35 = 565.
          this.slideOffset = GameScreen.height + this.mainItems.length * this.slideRowHeight;
       } else if (this.state == 0) {
          // The settings list draws two rows per item, hence the doubled count.
          this.slideOffset = GameScreen.height + (this.subItems.length << 1) * this.slideRowHeight;
       } else if (this.state == 10) {
          this.slideOffset = GameScreen.height + this.levelItems.length * this.slideRowHeight;
       } else {
          this.slideOffset = 160;
       }
       // The start offset is also the target of a later slide-out, so rows leave by the distance
       // they came in.
       this.slideTarget = this.slideOffset;
    }

    /**
     * Draws the title image and the list rows, spreading rows apart by slideOffset so they settle
     * one after another from the top.
     */
    private void drawMenu(Graphics g, byte[] items, String[] labels) {
       if (this.langIndex == -1) {
          this.langIndex = GameEngine.readSaveByte((byte) 0);
       }

       // count is the number of drawn rows, doubled in the settings list for caption and value.
       int count = items.length;
       if (this.state == 0) {
          count <<= 1;
       }

       boolean compact = GameScreen.height < 150;
       int top = titleTop + game.titleImage.getHeight() + (compact ? 4 : 8);
       g.drawImage(game.titleImage, GameScreen.centerX, titleTop, 17);
       int visible;
       // While the offset exceeds the full spread, the whole block is pushed down by the excess
       // and the spread stays at its maximum.
       if (this.slideOffset > count * this.slideRowHeight) {
          top += this.slideOffset - count * this.slideRowHeight;
          visible = count * this.slideRowHeight;
       } else {
          visible = this.slideOffset;
       }

       int x = GameScreen.centerX;
       int first = 0;
       // Once entityCounts[0] is positive, the language pair is hidden and every paint forces the
       // cursor to row 1.
       if (this.state == 0 && game.entityCounts[0] > 0) {
          first = 2;
          if (this.cursor != 1) {
             subValue = readSetting(this.subItems[1]);
          }
          this.cursor = 1;
       }

       // Row n sits max(0, visible - (count - n) * 35) below its place, so with 3 rows and visible
       // 70 the offsets are 0, 0 and 35 and the last row settles last.
       for (int n = first; n < count; ++n) {
          int rowShift = (count - n) * this.slideRowHeight;
          int offset;
          if (visible - rowShift < 0) {
             offset = 0;
          } else {
             offset = visible - rowShift;
          }

          // Settled rows are 10 px apart on screens under 150 px high and 11 px apart otherwise.
          int y = top + offset + n * (compact ? 10 : 11);
          if (this.state == 0) {
             // Even rows hold the caption of item n / 2 and odd rows hold that item's value.
             if (n % 2 == 0) {
                GameScreen.setFullClip(g);
                drawMenuItem(GameEngine.menuLabels[items[n / 2]], x, y + 8, true);
             } else {
                int option = n / 2;
                int valueWidth;
                if (optionValues[option].length > 0) {
                   // The value caption is looked up through the option's current index in
                   // subIndices.
                   String value = GameEngine.menuLabels[optionValues[option][subIndices[option]]];
                   valueWidth = TextRenderer.getTextWidth(0, value);
                   TextRenderer.drawText(0, value, GameScreen.centerX, y + 7, 17);
                } else {
                	// The logo strip is loaded on first use, and a failed load leaves it null.
                	if (logoImage == null)
        	    	{
        	    		try
        				{
        					logoImage = Image.createImage("/l.png");
        				} catch (IOException e)
        				{
        				}
        	    	}

                   int halfWidth = logoImage.getWidth() / 2;
                   int frameHeight = logoImage.getHeight() / game.languages.length;
                   valueWidth = logoImage.getWidth();
                   // The frame is drawn 6 px lower, clipped to one frame's height, and the
                   // translation is undone before the clip is reset.
                   g.translate(0, 6);
                   g.setClip(GameScreen.centerX - halfWidth, y, logoImage.getWidth(), frameHeight);
                   // the logo image holds one frame per language, stacked vertically
                   g.drawImage(logoImage, GameScreen.centerX, y - game.languageFrames[game.languages[langIndex]] * frameHeight, 17);
                   g.translate(0, -6);
                   GameScreen.setFullClip(g);
                }

                // The selected option gets a cursor arrow on each side of its value, both
                // switching frame as blinkTimer passes 10.
                if (option == this.cursor) {
                   cursorSprite.setCell(1, this.blinkTimer < 10 ? 0 : 1);
                   cursorSprite.drawAt((GameScreen.width - valueWidth) / 2 - 6, y + 7 + lineHeight / 2);
                   cursorSprite.setCell(0, this.blinkTimer < 10 ? 0 : 1);
                   cursorSprite.drawAt((GameScreen.width - valueWidth) / 2 + valueWidth + 7, y + 7 + lineHeight / 2);
                }
             }
          } else {
             drawMenuItem(labels == null ? GameEngine.menuLabels[items[n]] : labels[n], x, y, n == this.cursor);
          }
       }
    }

    /**
     * Clears the screen, draws the view for the current state, then draws the soft keys; any
     * Throwable is counted in game.errorCount instead of escaping.
     */
    public final void paint(Graphics g)
	{
      try {
       GameScreen.setFullClip(g);
       g.setColor(1517611);
       g.fillRect(0, 0, GameScreen.width, GameScreen.height);
       if (this.state == -1) {
            this.drawMenu(g, this.mainItems, null);
            // The main list refreshes its keys on every paint: left 59 acts as FIRE, and right is
            // 8 when the first item is 8 and 7 otherwise.
            leftKey = 59;
            if (mainItems[0] != 8) {
               rightKey = 7;
            } else {
               rightKey = 8;
            }
       } else {
        switch (this.state) {
        case 0:
            this.drawMenu(g, this.subItems, null);
            break;
        case 1:
        {
             // Language picker: the frame for the language under the cursor is centred, with a
             // title one line above it.
             int logoX = (game.display.getWidth() - this.logoImage.getWidth()) / 2;
             int logoY = game.display.getHeight() / 2;
             int frameHeight = this.logoImage.getHeight() / game.languages.length;
             // Before any language is loaded menuLabels cannot be used, so a literal title is
             // drawn.
             String title = GameEngine.instance.loadedLanguage == -1 ? "Language" : GameEngine.menuLabels[28];
             TextRenderer.drawText(GameEngine.highlightFont, title,
                     (GameScreen.instance.getWidth() - TextRenderer.getTextWidth(0, title)) / 2,
                     logoY - frameHeight - TextRenderer.getLineHeight(GameEngine.highlightFont) - 3, 20);
             g.setClip(logoX, logoY, logoImage.getWidth(), frameHeight);
             g.drawImage(this.logoImage, logoX, logoY - game.languageFrames[game.languages[this.cursor]] * frameHeight, 20);
             break;
        }
        case 3:
        case 7:
        case 18:
            this.drawRecords(g);
            break;
        case 5:
            this.drawList(g, this.textLines, GameEngine.highlightFont, true);
            break;
        case 6:
        {
        	// The total is the sum of the three bonuses, added up on each paint.
        	long total = game.timeBonus + game.coinBonus + game.distanceBonus;
        	int leftX = GameScreen.centerX - 60;
        	int rightX = GameScreen.centerX + 60;

        // Tally view; while a part is still being revealed it is drawn only on even ticks, which
        // makes it blink.
        if (game.showingResult) {
        	g.setColor(61695);
            TextRenderer.drawText(GameEngine.titleFont, GameEngine.menuLabels[33], GameScreen.centerX, 10, 17);
            int nLineY = 10 + (lineHeight + 3);
            g.drawLine(leftX, nLineY, rightX, nLineY);
            nLineY += 6;
            int dy = rowSpacing;

    		// The two bonus rows blink up to tick 10 and stay from tick 11.
    		if (animTick > 10 || animTick % 2 == 0) {
	    		TextRenderer.drawText(0, GameEngine.menuLabels[34], leftX, nLineY, 0);
	    		TextRenderer.drawText(0, Long.toString(game.timeBonus), rightX, nLineY, 24);
	            nLineY += dy;
	    		TextRenderer.drawText(0, GameEngine.menuLabels[35], leftX, nLineY, 0);
	    		TextRenderer.drawText(0, Long.toString(game.coinBonus), rightX, nLineY, 24);
	            nLineY += dy;
    		}

    		// Zivoty
    		if (animTick > 30 && (animTick > 40 || animTick % 2 == 0)) {
	            TextRenderer.drawText(GameEngine.titleFont, GameEngine.menuLabels[37], leftX, nLineY, 0);
	            TextRenderer.drawText(GameEngine.titleFont, Long.toString(game.distanceBonus), rightX, nLineY, 24);
	            nLineY += dy;
    		}

    		// Suma
            nLineY += 8;
    		// The total and its rule appear after tick 60 and stay from tick 71.
    		if (animTick > 60 && (animTick > 70 || animTick % 2 == 0)) {
	    		g.drawLine(leftX, nLineY - 6, rightX, nLineY - 6);
	    		TextRenderer.drawText(0, GameEngine.menuLabels[38], leftX, nLineY, 0);
	    		TextRenderer.drawText(0, Long.toString(total), rightX, nLineY, 24);
    		}

    		// Hrdina
    		int spriteX = GameScreen.centerX - 31;
    		int spriteY = GameScreen.height < 160 ? 88 : 97;
    		// The left sprite switches from cell 0 to the rating after tick 20, stays from tick 31
    		// and starts its animation exactly at tick 31.
    		if (animTick > 20) {
        		if (animTick > 30 || animTick % 2 == 0) {
        			if (leftSprite.cellX != game.rating)
        				leftSprite.setCell(game.rating, 0);
        			if (animTick == 31) {
        				leftSprite.startAnimation(game.rating);
        			}
        			drawCenteredText(game.rating, 53, spriteX, spriteY);
        			leftSprite.drawAt(spriteX, spriteY);
        		}
    		} else {
    			leftSprite.setCell(0, 0);
    			leftSprite.drawAt(spriteX, spriteY);
    		}

    		// Protivnik
    		spriteX += 62;
	   		// The right sprite follows the same pattern with the star count, appearing after tick
	   		// 50 and animating from tick 61.
	   		if (animTick > 50) {
	    		if (animTick > 60 || animTick % 2 == 0) {
	    			if (rightSprite.cellX != game.stars)
    					rightSprite.setCell(game.stars, 0);
    				if (animTick == 61) {
    					rightSprite.startAnimation(game.stars);
    				}
	    			drawCenteredText(game.stars, 54, spriteX, spriteY);
	    			rightSprite.drawAt(spriteX, spriteY);
	    		}
	    	} else {
	    		rightSprite.setCell(0, 0);
	    		rightSprite.drawAt(spriteX, spriteY);
	    	}
            break;
        }

        	// Without a result to show, state 6 draws one wrapped message centred vertically.
        	int textIndex;
        	// A lost mode 5 game shows menuLabels[60]. Otherwise the demo shows 55, a positive
        	// counters[4] shows 30, and the rest show 47.
        	if (game.playerState == 5 && game.ammo <= 0) {
        		textIndex = 60;
        	} else {
        		textIndex = game.hasWon ? 55 : game.counters[4] > 0 ? 30 : 47;
        	}
        	String[] lines = TextRenderer.wrapText(GameEngine.menuLabels[textIndex], textWidth, GameEngine.titleFont);
        	// Top of the block is half the space left after all lines; each line takes lineHeight
        	// + 3 px.
        	int startY = (GameScreen.height - lines.length * (lineHeight + 3)) / 2;
        	for (int n = 0; n < lines.length; n++) {
        		TextRenderer.drawText(GameEngine.titleFont, lines[n], GameScreen.centerX, startY + n * (lineHeight + 3), 17);
        	}
            break;
        }
        case 10:
            this.drawMenu(g, this.levelItems, GameEngine.levelNames);
            break;
        case 12:
        {
            // The low byte of the sprite's current data shifts the sprite vertically as it
            // animates.
            int bounce = this.leftSprite.getCurrentData() & 0xff;
        	TextRenderer.drawText(GameEngine.titleFont, GameEngine.menuLabels[43], (GameScreen.width - TextRenderer.getTextWidth(0, GameEngine.menuLabels[43])) / 2, 20, 20);
            int textY = 20 + (TextRenderer.getLineHeight(GameEngine.titleFont) + 3);
            // Score, centred under the first caption and followed by a second caption and the
            // bouncing sprite.
            String scoreText = new StringBuffer().append("").append(game.totalScore).toString();
            TextRenderer.drawText(GameEngine.titleFont, scoreText, (GameScreen.width - TextRenderer.getTextWidth(0, scoreText)) / 2, textY, 20);
            textY += TextRenderer.getLineHeight(GameEngine.titleFont) + 3;
            TextRenderer.drawText(GameEngine.titleFont, GameEngine.menuLabels[44], (GameScreen.width - TextRenderer.getTextWidth(0, GameEngine.menuLabels[44])) / 2, textY, 20);
            textY += TextRenderer.getLineHeight(GameEngine.titleFont) + 3;
            this.leftSprite.drawAt(GameScreen.centerX, textY + bounce - 15);
            break;
        }
        case 15:
        case 16:
        case 17:
            this.drawList(g, this.bodyLines, 0, false);
            break;
        case 19:
            this.drawList(g, this.textLines, GameEngine.highlightFont, true);
            break;
        case 20:
        case 21:
            // States 20 and 21 show the image held in GameScreen.instance.logo on black; any
            // failure skips the drawing.
            try {
               GameScreen.setFullClip(g);
               g.setColor(0);
               g.fillRect(0, 0, GameScreen.width, GameScreen.height);
               g.drawImage(GameScreen.instance.logo, GameScreen.centerX, 0, 17);
            } catch (Exception e) {
            }
        	break;
        case 22:
        	this.drawList(g, this.textLines, GameEngine.highlightFont, true);
        	break;
        case 66:
            this.drawList(g, this.infoLines, 0, false);
            break;
        case 68:
            this.drawList(g, this.tipLines, 0, false);
            break;
        case 72:
        	this.drawAbout(g);
        	break;
        case 78:
            this.drawHelp(g);
        	break;
        default:
            break;
        }
       }

        // Captions follow leftKey and rightKey; before a language is loaded, caption 0 on the left
        // is drawn as a literal.
        String leftLabel = null;
        String rightLabel = null;
        if (leftKey != -1)
        {
           if (GameEngine.instance.loadedLanguage == -1 && leftKey == 0) {
              leftLabel = "Continue";
           } else {
              leftLabel = GameEngine.menuLabels[leftKey];
           }
        }
        if (rightKey != -1)
        {
           rightLabel = GameEngine.menuLabels[rightKey];
        }

        drawSoftKeys(g, true, leftLabel, rightLabel, this);
      } catch (Throwable t) {
        game.errorCount++;
      }
    }

    /**
     * Switches to the language picker, keeping cursor, state and keys so that confirming can
     * restore them.
     */
    public final void openLanguageSelect() {
       this.savedCursor = this.cursor;
       this.savedState = this.state;
       this.state = 1;
       this.savedLeftKey = this.leftKey;
       this.savedRightKey = this.rightKey;
       this.leftKey = 0;
       // With a language already loaded, a back key is offered and the cursor starts on the saved
       // language.
       if (game.loadedLanguage != -1) {
          this.rightKey = 15;
          this.cursor = (byte) GameEngine.readSaveByte((byte) 0);
       }

       this.languageItems = GameEngine.instance.languages;
       try {
          // The logo strip is reloaded on every call; a failed load is ignored.
          this.logoImage = Image.createImage("/l.png");
       } catch (Exception e) {
       }

       this.resetLayout();
    }

    //Menu listy
    private void drawList(Graphics g, String[] lines, int font, boolean centered) {
       int top = titleTop;
       if (centered) {
          // The shift binds after the subtractions, so a 320 px screen with rowSpacing 15 and 6
          // lines gives (320 - 22 - 90) >> 1 = 104.
          top += GameScreen.height - 22 - rowSpacing * lines.length >> 1;
       }

       g.setClip(0, 0, GameScreen.width, GameScreen.height - softKeyBarHeight);
       // The color pair handed to TextRenderer depends on whether a highlight or title font is
       // drawing the text.
       if (font != GameEngine.highlightFont && font != GameEngine.titleFont) {
          TextRenderer.setColors(0, GameEngine.titleFont);
       } else {
          TextRenderer.setColors(GameEngine.titleFont, 0);
       }

       for (int n = 0; n < lines.length; ++n) {
          if (centered) {
             TextRenderer.drawText(font, lines[n], GameScreen.centerX, n * rowSpacing + top - this.scrollY, 17);
          } else {
             // Uncentred lines start 4 px from the left edge with a top-left anchor.
             TextRenderer.drawText(font, lines[n], 4, n * rowSpacing + top - this.scrollY, 0);
          }
       }

       GameScreen.setFullClip(g);
    }

    // Vykresleni menu & strielky
    static void drawSoftKeys(Graphics g, boolean animatedBar, String left, String right, MenuScreen menu) {
       // With animatedBar the bar uses the animated softKeyBarHeight, otherwise the full height of
       // the bar image.
       int barHeight = animatedBar ? softKeyBarHeight : GameEngine.softKeyImages[0].getHeight();
        if (left != null || right != null) {
        	GameScreen.setFullClip(g);
        	g.translate(0, 1);
        	int anchorY = GameScreen.height - barHeight;
 			// The bar image is repeated across the width, one pixel lower than the bar top.
 			for (int x = 0; x < GameScreen.width; x += GameEngine.softKeyImages[0].getWidth())
 			{
 				g.drawImage(GameEngine.softKeyImages[0], x, anchorY, 20);
 			}
        	g.translate(0, -1);
        }

        // Captions sit 7 px below the bar top.
        int y = GameScreen.height + 7 - barHeight;
        if (left != null) {
            TextRenderer.drawText(0, left, 2, y, 0);
        }

        if (right != null) {
            TextRenderer.drawText(0, right, GameScreen.width - 2, y, 24);
        }

        // The state != -1 test is needed because -1 has every bit set; states 66, 68, 72 and 78
        // have bit 0x40, and apart from state 1 arrows appear only when content is taller than the
        // screen minus one row.
        if (menu != null && (menu.state != -1 && (menu.state & 0x40) != 0 || menu.state == 16 || menu.state == 1)
                && (menu.state == 1 || menu.contentHeight > GameScreen.height - rowSpacing)) {
            cursorSprite.startAnimation(2);
            cursorSprite.drawAt(GameScreen.centerX - 3, y + 4);
   		    cursorSprite.startAnimation(3);
   		    cursorSprite.drawAt(GameScreen.centerX + 5, y + 3);
        }
    }

    /**
     * Draws the high-score table; in state 18 it first checks totalScore for a new record, and in
     * state 7 it highlights highScoreRank.
     */
    private void drawRecords(Graphics g)
    {
       int titleFont = GameEngine.highlightFont;
       g.setColor(65535);
       // The check runs once: no record found is stored as -2 so later paints skip it.
       if (this.state == 18 && this.recordIndex == -1)
       {
          this.game.loadHighScores();
          this.recordIndex = this.game.recordScore(this.game.totalScore);
          if (this.recordIndex == -1) {
             this.recordIndex = -2;
          }
       } else if (this.game.highScores == null) {
          this.game.loadHighScores();
       }

       TextRenderer.drawText(titleFont, GameEngine.menuLabels[3], GameScreen.centerX, 15, 17);
       g.fillRect(GameScreen.centerX - 40, 25, 80, 1);

       int y = 0;
       for (int n = 0; n < this.game.highScores.length; ++n) {
          // Pads with zeros and keeps the last 8 characters, so 1234 becomes 00001234.
          String padded = new StringBuffer().append("0000000").append(this.game.highScores[n]).toString();
          String digits = padded.substring(padded.length() - 8);
          int rowFont = this.recordIndex >= 0 && this.recordIndex == n ? GameEngine.highlightFont : 0;
          // State 7 also highlights the record stored as highScoreRank.
          if (this.state == 7 && this.game.highScoreRank == n) {
             rowFont = GameEngine.highlightFont;
          }
          // y keeps the last row's position, which places the messages below the table.
          y = 43 + n * rowSpacing;
          TextRenderer.drawText(rowFont, Integer.toString(n + 1), GameScreen.centerX - 39, y, 0);
          TextRenderer.drawText(rowFont, "...", GameScreen.centerX - 25, y, 0);
          TextRenderer.drawText(rowFont, digits, GameScreen.centerX - 6, y, 0);
       }

       // A new record adds two message lines under the table.
       if (this.recordIndex >= 0) {
          TextRenderer.drawText(0, GameEngine.menuLabels[31], GameScreen.centerX, y + 18, 17);
          TextRenderer.drawText(0, GameEngine.menuLabels[44], GameScreen.centerX, y + 28, 17);
       }
    }

    /**
     * Wraps title and subtitle for the info and tips views; it needs a loaded language, as
     * buildMainMenu checks.
     */
    public final void loadLists() {
       this.infoLines = TextRenderer.wrapText(GameEngine.title, textWidth - 5, 0);
       this.tipLines = TextRenderer.wrapText(GameEngine.subtitle, textWidth - 5, 0);
    }

    /**
     * Draws the cutscene image, the help overlay when the game has not been won, and
     * GameEngine.textLines scrolled below the image.
     */
    private void drawHelp(Graphics g)
    {
        g.drawImage(game.cutsceneImage, GameScreen.centerX, 0, 17);
        if (!game.hasWon) {
        int y = 0;
        // An overlay taller than the cutscene image minus 7 px is moved up so its bottom stays 7
        // px above the image's bottom.
        if (game.helpOverlay.getHeight() > game.cutsceneImage.getHeight() - 7)
        {
        	y = game.cutsceneImage.getHeight() - 7 - game.helpOverlay.getHeight();
        }

        int x = 0;
        // A cutscene image narrower than the screen is centred, and the overlay follows that
        // offset plus 6 px.
        if (game.cutsceneImage.getWidth() < GameScreen.width)
        {
        	x = (GameScreen.width - game.cutsceneImage.getWidth()) / 2;
        }
        g.drawImage(game.helpOverlay, x + 6, y, 20);
        }
        // Text is clipped to the area between the image and the soft-key bar.
        g.setClip(0, 0, GameScreen.width, GameScreen.height - softKeyBarHeight);
        int ys = game.cutsceneImage.getHeight() + 6;
        g.clipRect(0, ys, GameScreen.width, GameScreen.height - ys);

        for (int n = 0; n < GameEngine.textLines.length; ++n) {
           int y = ys + n * rowSpacing - this.scrollY;
           // Lines below the screen are skipped by ending the loop, since later lines lie lower
           // still.
           if (y > GameScreen.height) {
              break;
           }
           TextRenderer.drawText(0, GameEngine.textLines[n], GameScreen.centerX, y, 17);
        }
     }

    /**
     * Draws the about view on black, scrolling it by translating the Graphics when content is
     * taller than the screen.
     */
    private void drawAbout(Graphics g)
    {
	   GameScreen.setFullClip(g);
	   g.setColor(0);
	   g.fillRect(0, 0, GameScreen.width, GameScreen.height);
       g.setClip(0, 0, GameScreen.width, GameScreen.height - softKeyBarHeight);

       int top = GameScreen.height < 160 ? 4 : 15;
       int step = rowSpacing;
       if (contentHeight > GameScreen.height - step)
       {
          // The translation is undone at the end by subtracting the current translate Y.
          g.translate(0, -scrollY);
       }

       if (this.menuMode == 3)
       {
          int y = 0;
          // The first two text lines are drawn as heading rows, the second in the highlight font.
          for (int n = 0; n < 2; ++n) {
             y = top + n * step;
             TextRenderer.drawText(n == 0 ? 0 : GameEngine.highlightFont, GameEngine.textLines[n], GameScreen.centerX, y, 17);
          }
          // The body is menuLabels[46] between tildes followed by the last text line, wrapped and
          // drawn from row 4.
          String text = new StringBuffer().append("~").append(GameEngine.menuLabels[46]).append("~ ")
                  .append(GameEngine.textLines[GameEngine.textLines.length - 1]).toString();
          String[] lines = TextRenderer.wrapText(text, textWidth, 0);
          // contentHeight is recomputed on every paint and bounds scrolling in update; it adds
          // five rows to the wrapped line count.
          this.contentHeight = (lines.length + 5) * step + top;
          // each drawn line reports whether the highlight carries over to the next one
          boolean highlighted = false;
          TextRenderer.setColors(0, GameEngine.highlightFont);

          for (int n = 0; n < lines.length; ++n) {
             int lineY = top + (n + 4) * step;
             // Drawing stops at the first line that would fall below the visible area.
             if (lineY - this.scrollY > GameScreen.height) {
                break;
             }

             highlighted = TextRenderer.drawText(highlighted ? GameEngine.highlightFont : 0, lines[n], GameScreen.centerX, lineY, 17);
          }
          g.setColor(61695);
          // The rule under the heading sits 16 px below the second heading line.
          y += 16;
          g.drawLine(GameScreen.centerX - 39, y, GameScreen.centerX + 39, y);
       }
       g.translate(0, -g.getTranslateY());
       GameScreen.setFullClip(g);
    }

    private static void drawCenteredText(int fighter, int textIndex, int x, int y)
    {
       // Fighter 0 uses menuLabels[39] instead of the given text. Screens under 150 px draw nothing.
       String[] lines = TextRenderer.wrapText(GameEngine.menuLabels[fighter == 0 ? 39 : textIndex], 60, 0);
       if (GameScreen.height < 150) {
          return;
       }
       for (int n = 0; n < lines.length; ++n) {
          TextRenderer.drawText(0, lines[n], x, y + 20 + (n << 3), 17);
       }
    }

    /**
     * Reads the saved value for a settings item: item 11 uses save byte 2, 12 uses byte 1 and 13
     * uses byte 3, unset (-1) reading as 0; any other item returns -1.
     */
    private static byte readSetting(int item) {
       byte value = -1;
       switch (item) {
       case 11:
          value = (byte) GameEngine.readSaveByte((byte) 2);
          if (value == -1) {
             value = 0;
          }
          break;
       case 12:
          value = (byte) GameEngine.readSaveByte((byte) 1);
          if (value == -1) {
             value = 0;
          }
          break;
       case 13:
          value = (byte) GameEngine.readSaveByte((byte) 3);
          if (value == -1) {
             value = 0;
          }
          break;
       default:
          break;
       }

       return value;
    }

    /**
     * Stores a changed setting; only option 1 has an effect, saving vibrateMode to byte 3, the
     * byte readSetting uses for item 13.
     */
    private void applySetting(int option, byte value)
	{
		 switch (option)
		 {
			 case 1:
				 GameEngine.vibrateMode = value;
				 game.writeSaveByte((byte) 3, value);
				 if (value == 0)
				 {
					 // Choosing value 0 gives a 200 ms vibration at once.
					 GameEngine.vibrate(200, true);
				 }
				 break;
			 default:
				 break;
		}
	}

    /**
     * Handles one key code (0 left soft key, 1 right soft key, 2 to 6 as marked) for the current
     * state; most actions only start a slide-out that update finishes.
     */
    public final void handleKey(int key)
    {
       byte[] items;
       // The item list used for cursor moves depends on state; an empty level list counts as no
       // list.
       if (state != -1) {
          if (state == 0) {
             items = subItems;
          } else if (state == 10 && levelItems != null && levelItems.length > 0) {
             items = levelItems;
          } else if (state == 1) {
             items = languageItems;
          } else {
             items = null;
          }
       } else {
          items = mainItems;
       }

       switch (key)
       {
       case 0:
          // Left key 59 makes the left soft key act as FIRE.
          if (this.leftKey == 59) {
             handleKey(2);
             return;
          }
          // Soft keys act only while the layout is still; the key's code becomes the action update
          // runs after the slide-out.
          if (this.leftKey != -1 && this.slideState == SLIDE_STILL)
          {
             this.slideState = SLIDE_MOVING;
             this.slideHasAction = true;
             this.slideNext = this.leftKey;
             // In state 21 the left key's action is replaced with 15, the return to the main list.
             if (this.state == 21) {
                this.slideNext = 15;
                return;
             }
          }
          break;
       case 1:
       {
          boolean accepted = false;
          if (this.rightKey != -1) {
             // A right key coded 0 acts only in state 6; in state 12 it switches to the record
             // view at once and hides itself.
             if (this.rightKey == 0) {
                switch (this.state) {
                case 6:
                   accepted = true;
                   break;
                case 12:
                   this.state = 7;
                   this.rightKey = -1;
                   break;
                default:
                   break;
                }
             } else {
                accepted = true;
             }

             if (accepted && this.slideState == SLIDE_STILL) {
                this.slideState = SLIDE_MOVING;
                this.slideHasAction = true;
                this.slideNext = this.rightKey;
                // These states get the slide offset set to slideTarget - 160, which is 0 when
                // resetLayout gave them 160.
                if (this.state == 68 || this.state == 3 || this.state == 66) {
                   this.slideOffset = this.slideTarget - 160;
                }
             }

             // Leaving the settings with key 15 saves the language shown if it differs from save
             // byte 0.
             if (this.rightKey == 15 && this.state == 0 && GameEngine.readSaveByte((byte) 0) != this.langIndex) {
                game.writeSaveByte((byte) 0, (byte) this.langIndex);
             }
          }
          break;
       }
       case 2: //FIRE
          // In state 20 FIRE acts as the left soft key.
          if (state == 20) {
             handleKey(0);
             return;
          }

          if (items == null) {
             return;
          }

          if (this.slideState != SLIDE_STILL) {
             return;
          }

          if (items != this.mainItems && items != this.levelItems) {
             // FIRE on the settings row holding item 14 acts as the right soft key.
             if (items == this.subItems && this.subItems[this.cursor] == 14) {
                this.handleKey(1);
                return;
             }

             // In the language picker FIRE queues action 0, which saves the language under the
             // cursor.
             if (state == 1) {
                this.slideState = SLIDE_MOVING;
                this.slideHasAction = true;
                this.slideNext = 0;
                return;
             }
             break;
          }

          // In the main or level list a slide-out without an action makes update dispatch the item
          // under the cursor.
          this.slideState = SLIDE_MOVING;
          return;
       case 3: //UP
          // Moves are taken while still, or while entering with the offset under 300 px.
          if (this.slideState != SLIDE_STILL && (this.slideState != SLIDE_IDLE || this.slideOffset >= 300)) {
             return;
          }

          // Text views scroll instead of moving a cursor.
          if (this.state == 66 || this.state == 68 || this.state == 16 || this.state == 78 || this.state == 72) {
             this.scrollMode = 0;
             return;
          }

          if (items == null) {
             return;
          }

          if (this.cursor > 0) {
             --this.cursor;
          } else {
             // The cursor wraps from the top row to the last.
             this.cursor = (byte) ((this.state == 10 ? this.levelItems.length : items.length) - 1);
          }

          // In settings, the edited value follows the newly selected row.
          if (this.state == 0) {
             subValue = readSetting(this.subItems[this.cursor]);
             return;
          }
          break;
       case 4: //DOWN
          if (this.slideState != SLIDE_STILL && (this.slideState != SLIDE_IDLE || this.slideOffset >= 300)) {
             return;
          }

          if (this.state == 66 || this.state == 68 || this.state == 16 || this.state == 78 || this.state == 72) {
             this.scrollMode = 1;
             return;
          }

          if (items == null) {
             return;
          }

          // The cursor wraps from the last row to the first.
          if (this.cursor < (this.state == 10 ? this.levelItems.length : items.length) - 1) {
             ++this.cursor;
          } else {
             this.cursor = 0;
          }

          if (this.state == 0) {
             subValue = readSetting(this.subItems[this.cursor]);
             return;
          }
          break;
       case 5: //LEFT
    	   if (this.state == 0)
           {
           // Options with a value list cycle downwards, wrapping from 0 to the last value, then
           // save the change and refresh the shown indices.
           if (optionValues[this.cursor].length > 0)
           {
              --subValue;
              if (subValue < 0)
              {
                 subValue = (byte) (optionValues[this.cursor].length - 1);
              }
              applySetting(this.cursor, subValue);
              buildSubIndices();
              return;
           }
           // The language row steps back through game.languages, wrapping -1 to the last language.
           --this.langIndex;
           if (this.langIndex < 0) {
              this.langIndex = this.game.languages.length + this.langIndex;
              return;
           }
           }
           break;
       case 6: //RIGHT
    	   if (state == 0) {
           // Options with a value list cycle upwards, wrapping past the last value to 0.
           if (optionValues[this.cursor].length > 0) {
              ++subValue;
              if (subValue >= optionValues[this.cursor].length) {
                 subValue = 0;
              }

              applySetting(this.cursor, subValue);
              this.buildSubIndices();
              return;
           }
           // The language row steps forward, wrapping with the modulo.
           ++this.langIndex;
           this.langIndex %= this.game.languages.length;
           return;
    	   }
          break;
       default:
          break;
       }
	}

	/**
	 * Stops scrolling, so a key release is expected to call this.
	 */
	public final void clearScroll() {
       this.scrollMode = -1;
    }

	/**
	 * Advances slides, runs the pending action when a slide-out ends, applies scrolling, steps
	 * sprite animations and the cursor blink, and times the result tally.
	 */
	public final void update() {
     if (this.slideState == SLIDE_IDLE) {
			switch (state) {
			case -1:
			case 0:
			case 1:
			case 3:
			case 5:
			case 6:
			case 10:
			case 12:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 66:
			case 68:
			case 78:
                // Listed states slide in 40 px per call and become still once the offset reaches 0
                // or below.
                if (this.slideOffset > 0) {
                   this.slideOffset -= 40;
                   break;
                }
                this.slideOffset = 0;
                this.slideState = SLIDE_STILL;
			    break;
			default:
                // Other states become still only once the soft-key bar is full height.
                if (this.slideDone)
                {
                   this.slideState = SLIDE_STILL;
                }
                break;
			}
			// The bar grows 5 px per call and is clamped at 17, reaching full height on the fourth
			// call from 0.
			if ((softKeyBarHeight += 5) >= 17)
			{
	            softKeyBarHeight = 17;
	            this.slideDone = true;
			}
          } else if (this.slideState == SLIDE_MOVING) {
			// While leaving, the bar shrinks by 5 px per call down to 0.
			if (softKeyBarHeight > 0) {
				softKeyBarHeight -= 5;
			} else {
				softKeyBarHeight = 0;
			}

        	// The offset grows 40 px per call until it reaches slideTarget; from 0 with a target
        	// of 160 that takes four steps, and the action runs on the fifth call.
        	if (this.slideOffset < this.slideTarget)
			{
           	this.slideOffset += 40;
           } else {
              this.slideOffset = this.slideTarget;
              this.slideState = SLIDE_STILL;
              if (this.slideHasAction) {
                 switch (this.slideNext)
                 {
                 // Action 0 closes the current view through a screen change chosen by state, or
                 // saves the picked language in state 1.
                 case 0:
                    switch (this.state)
                    {
                    case 1:
                    	game.writeSaveByte((byte) 0, this.cursor);
                    	game.setScreen((byte) 14);
                       // If the picker was opened from the main menu, the menu returns with the
                       // new language applied. Otherwise the state saved by openLanguageSelect is restored.
                       if (this.savedState == -1) {
                          this.leftKey = -1;
                          this.state = -1;
                          this.cursor = 0;
                          GameEngine.instance.advancePhase();
                          break;
                       }

                       this.cursor = 0;
                       this.leftKey = -1;
                       this.state = this.savedState;
                       this.resetLayout();
                       break;
                    case 6:
               	    	if (game.stage < 8) // stages 0..7 go on to the next stage or the ending; 8 is after the ending
               	    	{
               	    		game.setScreen((byte) 100);
               	    		break;
               	    	}
                    	game.setScreen((byte) 61);
                    	break;
                    case 9:
	            		game.setScreen((byte) 102);
                        break;
                    case 12:
                    	game.setScreen((byte) 60);
                    	break;
                    case 15:
                    	game.setScreen((byte) 51);
                    	break;
                    case 16:
                    	game.setScreen((byte) 52);
                    	break;
                    case 17:
                    	game.setScreen((byte) 102);
                        break;
                    case 72:
                    	game.setScreen((byte) 101);
                        break;
                    case 78:
                    	game.showingResult = true;
                   		// With save byte 5 at 3 or less, screen 50 follows; otherwise screen 102
                   		// does.
                   		if (GameEngine.readSaveByte((byte) 5) <= 3)
                   		{
                    		game.setScreen((byte) 50);
                    		break;
                   		}
                    	game.setScreen((byte) 102);
                    	break;
                    default:
                        break;
                    }
                    break;
                 // Action 7 shows the notice text and keeps the current state for cancelling.
                 case 7:
                    this.showNotice();
                    break;
                 case 8:
                    game.setScreen((byte) 8);
                    break;
                 // Action 10 shows the prompt in menuLabels[27] with confirm (16) and cancel (17)
                 // keys.
                 case 10:
                    this.saveState();
                    this.state = 5;
                    this.textLines = TextRenderer.wrapText(GameEngine.menuLabels[27], textWidth, GameEngine.highlightFont);
                    this.leftKey = 16;
                    this.rightKey = 17;
                    this.resetLayout();
                    this.contentHeight = this.textLines.length * rowSpacing;
                    this.resetLayout();
                    break;
                 // Action 15 returns to the main list on the saved cursor, clears both keys and
                 // the record check, and drops the help images.
                 case 15:
                	 if (this.state == 1 && this.langIndex != GameEngine.readSaveByte((byte) 0)) {
                         game.writeSaveByte((byte) 0, (byte) this.langIndex);
                     }

                	 this.state = -1;
                     this.cursor = this.savedCursor;
                     this.leftKey = -1;
                     this.rightKey = -1;
                     this.recordIndex = -1;
                    if (game.cutsceneImage != null) {
                       game.cutsceneImage = null;
                    }

                    if (game.helpOverlay != null) {
                        game.helpOverlay = null;
                     }

                    this.resetLayout();
                    break;
                 case 16:
                    switch (this.state) {
                    case 5:
                       game.setScreen((byte) 10);
                       break;
                    case 19:
                       game.setScreen((byte) 1);
                       break;
                    case 21:
                    	try
                    	{
                    		MIDlet midlet = AcenMIDlet.instance;
                    		midlet.platformRequest(new StringBuffer().append("http://").append(this.wapLink).toString());
                		}
                    	catch (Exception e)
                    	{
                    		System.out.println("chyba pri pokusu o pripojeni na wab");
                		}

                		game.running = false;
                    	break;
                    case 22:
                    	game.running = false;
                    	return;
                    default:
                        break;
                    }
                    break;
                 // Action 17 cancels: states 5, 19 and 22 restore the saved state and keys, other
                 // states keep theirs.
                 case 17:
                    if (this.state != 5 && this.state != 22) {
                       if (this.state == 19) {
                          this.state = this.savedState;
                          this.leftKey = this.savedLeftKey;
                          this.rightKey = this.savedRightKey;
                       }
                    } else {
                       this.state = this.savedState;
                       this.leftKey = this.savedLeftKey;
                       this.rightKey = this.savedRightKey;
                    }
                    this.resetLayout();
                    break;
                 case 18:
                    if (this.state == 6) {
                       game.setScreen((byte) 18);
                    }
                    this.resetLayout();
                    break;
                 // Action 32 switches to state 19 with a saved return state.
                 case 32:
                    this.saveState();
                    this.state = 19;
                    this.resetLayout();
                    break;
                 default:
                    break;
                 }

                 this.slideHasAction = false;
              } else {
                 // Without a pending action, the item under the cursor in the main or level list
                 // is run.
                 byte[] items;
                 if (this.state != -1) {
                    if (this.state == 0) {
                       items = this.subItems;
                    } else if (this.state == 10) {
                       items = this.levelItems;
                    } else {
                       items = null;
                    }
                 } else {
                    items = this.mainItems;
                 }

                 if (items == null) {
                    return;
                 }

                 switch (items[this.cursor]) {
                 case 1:
                 {
                    // Starting anew with saved progress from 1 to 6 first asks for confirmation
                    // with menuLabels[32]; otherwise screen 1 starts.
                    int savedLevel = GameEngine.readSaveByte((byte) 4);
                    if (savedLevel != 0 && savedLevel <= 6) {
                       this.saveState();
                       this.cursor = 0;
                       this.state = 19;
                       this.textLines = TextRenderer.wrapText(GameEngine.menuLabels[32], textWidth, GameEngine.highlightFont);
                       this.leftKey = 16;
                       this.rightKey = 17;
                       this.contentHeight = this.textLines.length * rowSpacing;
                       this.resetLayout();
                       break;
                    }
                    game.setScreen((byte) 1);
                    break;
                 }
                 case 2:
                    this.saveState();
                    this.cursor = 0;
                    this.state = 10;
                    this.resetLayout();
                    this.rightKey = 15;
                    this.leftKey = 59;
                    break;
                 case 3:
                    if (game.highScores == null) {
                       game.loadHighScores();
                    }
                    this.saveState();
                    this.state = 3;
                    this.rightKey = 15;
                    this.resetLayout();
                    break;
                 case 4:
                    this.saveState();
                    this.cursor = 0;
                    this.state = 0;
                    this.subValue = readSetting(this.subItems[this.cursor]);
                    this.rightKey = 15;
                    this.resetLayout();
                    break;
                 case 5:
                    this.saveState();
                    this.state = 68;
                    this.rightKey = 15;
                    this.contentHeight = this.tipLines.length * rowSpacing + 12;
                    this.resetLayout();
                    break;
                 case 6:
                    this.saveState();
                    this.state = 66;
                    this.rightKey = 15;
                    this.contentHeight = this.infoLines.length * rowSpacing + 12;
                    this.resetLayout();
                    break;
                 case 7:
                    this.showNotice();
                    game.setScreen(items[this.cursor]);
                    break;
                 // The prompt for item 10 clears the saved state and keys, so cancelling it sets
                 // state and keys to -1.
                 case 10:
                    this.savedState = -1;
                    this.savedLeftKey = -1;
                    this.savedRightKey = -1;
                    this.state = 5;
                    this.textLines = TextRenderer.wrapText(GameEngine.menuLabels[27], textWidth, GameEngine.highlightFont);
                    this.leftKey = 16;
                    this.rightKey = 17;
                    this.resetLayout();
                    break;
                 case 57:
                    this.saveState();
                    this.cursor = 0;
                    // A link property of NO, in any case, shows an image with only a back key; any
                    // other value shows an image with confirm and cancel keys.
                    if (this.wapLink.toUpperCase().equals("NO")) {
                       this.leftKey = 15;
                       this.state = 20;
                       try {
                          game.display.logo = Image.createImage("/NoWapLink1.png");
                       } catch (Exception e) {
                       }
                    } else {
                       this.rightKey = 16;
                       this.leftKey = 17;
                       this.state = 21;
                       try {
                          game.display.logo = Image.createImage("/WapLink1.png");
                       } catch (Exception e) {
                       }
                    }
                    this.resetLayout();
                    break;
                 default:
                    // Other codes, including level entries 103 and up, are handed to
                    // game.setScreen unchanged.
                    game.setScreen(items[this.cursor]);
                    break;
                 }
              }

              // Every finished slide-out starts the next view at the top.
              this.scrollY = 0;
			}
		}

		if (this.scrollMode != -1)
		{
			switch (this.scrollMode) {
			case 0:
				// Scrolling up stops at 0.
				this.scrollY = this.scrollY - 4 < 0 ? 0 : this.scrollY - 4;
				break;
			case 1:
			{
				this.scrollY += 4;
				// Scroll limit is the distance between the content height and the screen less two
				// text lines, and 0 for a text that fits. For example, 400 - (320 - 15 - 15) = 110.
				int maxScroll = Math.max(0, this.contentHeight - (GameScreen.height - lineHeight - lineHeight));
				if (this.scrollY > maxScroll) this.scrollY = maxScroll;
				break;
			}
			default:
				break;
			}
		}

		if (leftSprite != null) {
			leftSprite.advanceAnimation();
		}
		if (rightSprite != null) {
			rightSprite.advanceAnimation();
		}
		if (cursorSprite != null)
			cursorSprite.advanceAnimation();

		// Post-increment makes the timer run through 22 values, 0 to 21, before it wraps.
		if (this.blinkTimer++ > 20) {
			this.blinkTimer = 0;
		}

		// Tally timing: each step waits 50 ms, steps 10 and 50 wait 300 ms, 30 and 60 wait one
		// second, and step 90 ends the animation.
		if (this.state == 6 && deadline != -1L && deadline < GameEngine.currentTime)
		{
			animTick++;
			switch (animTick) {
			case 10:
			case 50:
				deadline = GameEngine.currentTime + 300L;
				return;
			case 30:
			case 60:
				deadline = GameEngine.currentTime + 1000L;
				return;
			case 90:
				deadline = -1L;
				return;
			default:
				deadline = GameEngine.currentTime + 50L;
				break;
			}
		}
	}

   /**
    * Saves state and keys, then shows menuLabels[58] wrapped to four fifths of the width (192 px
    * on a 240 px screen) with confirm and cancel keys.
    */
   private void showNotice() {
       this.savedState = this.state;
       this.savedLeftKey = this.leftKey;
       this.savedRightKey = this.rightKey;
       this.state = 22;
       this.textLines = TextRenderer.wrapText(GameEngine.menuLabels[58], (GameScreen.width << 2) / 5, GameEngine.highlightFont);
       this.leftKey = 16;
       this.rightKey = 17;
       this.contentHeight = this.textLines.length * rowSpacing;
       this.resetLayout();
    }

    /**
     * Keeps cursor, state and keys for a later return, then hides both keys so the next view sets
     * its own.
     */
    private void saveState() {
       this.savedCursor = this.cursor;
       this.savedState = this.state;
       this.savedLeftKey = this.leftKey;
       this.savedRightKey = this.rightKey;
       this.leftKey = -1;
       this.rightKey = -1;
    }
}
