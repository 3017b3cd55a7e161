/*
 * Runs the game's full-screen MIDP canvas. It turns key and touch input into GameState press and
 * release calls, and paints whatever GameState.state selects: splash and loading screens, menu
 * screens, or the tile map with its sprite layers, message box and status icons. Outside states 0
 * to 3, width and height are overridden so that one side of the display is limited to a 300-pixel
 * game area, and the rest becomes the button panel placed by layoutButtons. Size changes are
 * detected inside paint by comparing against lastWidth and lastHeight, which re-runs the layout.
 * transition drives fades by forcing sixteen synchronous repaints while paint steps the shared
 * static fadeLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Set to the most recently constructed canvas; flushRepaint and the hint text in
     * paintMessageBox reach the canvas through it.
     */
    public static GameCanvas                instance                    = null;
    /**
     * Refreshed at the start of every paint and shared with TextRenderer, so it is only meaningful
     * while a paint call is running.
     */
    public static Graphics                  gfx                         = null;
    public GameState                        gameState                   = null;
    /**
     * Gate for paintStatusBars, which clears it; paintGameWorld sets it on every frame that shows
     * no message box.
     */
    public boolean                          needsRedraw                 = false;
    /**
     * These initializers call the overridden getHeight and getWidth while gameState is still null,
     * so they start with the full canvas size.
     */
    private int                             lastHeight                  = getHeight();
    private int                             lastWidth                   = getWidth();
    /**
     * Computed from the real canvas size rather than the overridden getters; while true, touch
     * input is ignored and paint may show the menu box instead of the game.
     */
    public boolean                          landscape                   = false;
    public String[]                         menuItems                   = null;
    /**
     * -1 means the landscape menu has not been painted yet; otherwise it holds the
     * System.currentTimeMillis value after which the menu is no longer drawn.
     */
    public long                             splashDeadline              = -1;
    public Image                            splashImage                 = null;
    /**
     * -100000 is the "no button" sentinel; key events also pass it to GameState as the button
     * argument.
     */
    private int                             pressedKey                  = -100000;
    /**
     * 0 paints solid black, 1 to 15 paint stripes 16 minus the level tall, and stepping outside
     * 0..15 ends the fade.
     */
    private static byte                     fadeLevel;
    /**
     * panelHeight is the canvas height left after the game area; the button sizes are a quarter of
     * the width and half the panel, each less 2 pixels for the gap.
     */
    private short                           panelHeight;
    private short                           screenWidth;
    private short                           buttonWidth;
    private short                           buttonHeight;
    /**
     * One {x, y} top-left corner per button, filled by layoutButtons; buttonActions holds the code
     * sent to GameState for the button at the same index.
     */
    private short[][]                       buttonBounds                = null;
    private byte[]                          buttonActions               = null;
    private Sprite                          hudSprites                  = null;
    /**
     * Indexed by Enemy.characterType to pick iconBar frames: the first table for each status icon,
     * the second for the player's extra corner icon.
     */
    private static final byte[]             iconIdsNormal               = { 0, 1, 2, 2, 3, 4 };
    private static final byte[]             iconIdsSelected             = { 0, 1, 3, 2, 0, 2 };

    /**
     * ScreenConfig.width is read while landscape is still false and gameState null, so it gets the
     * full canvas width; landscape is then set from the real size.
     */
    public GameCanvas() {
        instance = this;
        this.setFullScreenMode(true);
        ScreenConfig.width = (short) this.getWidth();
        GameCanvas.gameAreaSize = 300;
        this.landscape = super.getWidth() > super.getHeight();
    }

    /**
     * Portrait only. A press below the game area is hit-tested against the buttons, and the first
     * match is stored in pressedKey so pointerReleased can send the matching release. A press
     * inside the game area is handled by the else branch.
     */
    public final void pointerPressed(int x, int y) {
        if (this.landscape) {
            return;
        }
        this.pressedKey = -100000;
        // In game states getHeight is the 300-pixel area, so this selects the button panel; bounds
        // are strict, so a touch on an edge or in the 2-pixel gaps matches nothing.
        if (!this.landscape && y > this.getHeight()) {
            for (int i = 0; i < this.buttonBounds.length; i++) {
                if (x > this.buttonBounds[i][0] && x < this.buttonBounds[i][0] + this.buttonWidth && y > this.buttonBounds[i][1] && y < this.buttonBounds[i][1] + this.buttonHeight) {
                    this.pressedKey = this.buttonActions[i];
                    this.gameState.press(-1, this.buttonActions[i]);
                    return;
                }
            }
        } else {
            // The bottom 30 pixels act as two soft keys: on a 240-wide screen, x = 100 sends 0 and
            // x = 150 sends 1.
            if (y > this.getHeight() - 30) {
                this.pressedKey = x < (this.getWidth() >> 1) ? 0 : 1;
                this.gameState.press(-1, this.pressedKey);
                return;
            }
            // The tap counts only when it hits the current state in state 9; a locked state
            // swallows it, and action 18 fires only if canAct allows it.
            if (GameState.current != null && GameState.current.hit(x, y) && GameState.current.state == 9) {
                if (GameState.current.locked) {
                    return;
                }
                if (GameState.current.canAct()) {
                    GameState.current.trigger(18);
                }
            }
        }
    }

    public final void pointerReleased(final int n, final int n2) {
        if (this.landscape) {
            return;
        }
        // Only touches that chose a button or soft key send a release, and the sentinel is
        // restored so the release is not repeated.
        if (this.pressedKey != -100000) {
            this.gameState.release(-1, this.pressedKey);
            this.pressedKey = -100000;
        }
    }

    /**
     * Key events bypass the orientation check and carry the -100000 sentinel in place of a button
     * code.
     */
    public final void keyPressed(final int key) {
        this.gameState.press(key, -100000);
    }

    public final void keyReleased(final int key) {
        this.gameState.release(key, -100000);
    }

    /**
     * Chooses between the landscape menu box and the normal state-driven drawing. After the
     * state's content it overlays the fade stripes, the state-13 progress bar and the button
     * panel.
     */
    public final void paint(final Graphics graphics) {
        GameCanvas.gfx = graphics;
        TextRenderer.gfx = GameCanvas.gfx;
        if (this.landscape && TextRenderer.ready) {
            // The menu stays up for 5000 ms from its first paint. After that, paint draws nothing
            // and clears gameState.needsRedrawFlag until the size changes.
            if (this.splashDeadline == -1L) {
                this.splashDeadline = System.currentTimeMillis() + 5000L;
            }
            else if (this.splashDeadline < System.currentTimeMillis() && this.lastHeight == this.getHeight() && this.lastWidth == this.getWidth()) {
                this.gameState.needsRedrawFlag = false;
                return;
            }
            // When the size changed, landscape and the button layout are recomputed before
            // drawing.
            final int height = this.getHeight();
            final int width = this.getWidth();
            if (this.lastHeight != height || this.lastWidth != width) {
                this.lastWidth = width;
                this.lastHeight = height;
                this.landscape = (super.getWidth() > super.getHeight());
                this.layoutButtons();
                // If the rotation left the canvas in portrait, this frame draws nothing and the
                // next paint takes the normal branch.
                if (!this.landscape) {
                    return;
                }
            }
            final int n = super.getWidth() - 20;
            // Box height is one line plus 2 pixels per item plus 20 of padding: 4 items with
            // 14-pixel lines give 84, centered at (240 - 84) / 2 = 78 on a 240-high screen.
            final int n3 = this.menuItems.length * (TextRenderer.lineHeight(GameState.fontTitle) + 2) + 20;
            final int n4 = (super.getHeight() - n3) / 2;
            GameCanvas.gfx.setColor(0);
            GameCanvas.gfx.fillRect(0, 0, super.getWidth(), super.getHeight());
            for (int i = 0; i < n3; ++i) {
                // Alternating row colors make the striped fill also used by the buttons and the
                // message box.
                GameCanvas.gfx.setColor((i % 2 == 0) ? 72746 : 604999);
                GameCanvas.gfx.drawLine(10, n4 + i, 10 + n, n4 + i);
            }
            GameCanvas.gfx.setColor(3538936);
            GameCanvas.gfx.drawRoundRect(10, n4, n - 1, n3 - 1, 3, 3);
            for (int j = 0; j < this.menuItems.length; ++j) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; each item is centered by subtracting
                // its width from the canvas width.
                TextRenderer.drawText(this.menuItems[j], (super.getWidth() - TextRenderer.stringWidth(GameState.fontTitle, this.menuItems[j])) / 2, n4 + j * (TextRenderer.lineHeight(GameState.fontTitle) + 2) + 10, 20);
            }
        }
        else {
            // Cancels any translation left on the Graphics object, so every coordinate below is
            // relative to the canvas origin.
            final int translateX = GameCanvas.gfx.getTranslateX();
            final int translateY = GameCanvas.gfx.getTranslateY();
            if (translateX != 0 || translateY != 0) {
                GameCanvas.gfx.translate(-translateX, -translateY);
            }
            // Unlisted states, such as 6 and 13, draw no content in this switch.
            switch (this.gameState.state) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    this.paintBackground(GameCanvas.gfx);
                    break;
                }
                case 4:
                case 5:
                case 7:
                case 8:
                case 10:
                case 11:
                case 14: {
                    final int height2 = this.getHeight();
                    final int width2 = this.getWidth();
                    // Screen-based states rebuild the buttons and the screen layout on a size
                    // change; reset(false) runs after layout.
                    if (this.lastHeight != height2 || this.lastWidth != width2) {
                        this.lastWidth = width2;
                        this.lastHeight = height2;
                        this.landscape = (super.getWidth() > super.getHeight());
                        this.layoutButtons();
                        this.gameState.screen.layout();
                        this.gameState.screen.reset(false);
                    }
                    this.gameState.screen.draw(GameCanvas.gfx);
                    break;
                }
                case 9: {
                    if (this.gameState.loading) {
                        this.paintLoadingScreen(GameCanvas.gfx);
                        break;
                    }
                    this.paintGameWorld(GameCanvas.gfx);
                    break;
                }
                case 12: {
                    this.paintLoadingScreen(GameCanvas.gfx);
                    break;
                }
            }
            // Fade in/out: horizontal black stripes that shrink or grow each frame
            if (GameCanvas.fadingIn || GameCanvas.fadingOut) {
                GameCanvas.gfx.setClip(0, 0, this.getWidth(), this.getHeight());
                // fadeLevel 4 fills rows 0-11, 16-27 and so on, leaving 4-pixel gaps that widen as
                // a fade-in proceeds.
                if (GameCanvas.fadeLevel == 0) {
                    GameCanvas.gfx.setColor(0);
                    GameCanvas.gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
                }
                else {
                    GameCanvas.gfx.setColor(0);
                    for (int k = 0; k < this.getHeight(); k += 16) {
                        GameCanvas.gfx.fillRect(0, k, this.getWidth(), 16 - GameCanvas.fadeLevel);
                    }
                }
                // Each paint moves the level one step: fading in counts 0 up to 16, fading out
                // counts 15 down to -1, and either limit clears both flags.
                final byte b = GameCanvas.fadeLevel;
                final byte fadeLevel = (byte)(GameCanvas.fadingIn ? 1 : -1);
                GameCanvas.fadeLevel = (byte)(b + fadeLevel);
                if (GameCanvas.fadeLevel >= 16 || GameCanvas.fadeLevel < 0) {
                    GameCanvas.fadingIn = false;
                    GameCanvas.fadingOut = false;
                }
            }
            // The bar is n5 = width - 20 pixels at most, made of two halves each filled in
            // proportion to a pair of counters.
            if (this.gameState.state == 13) {
                final int n5 = this.getWidth() - 20;
                int n6 = 0;
                final int n7;
                int n8;
                // This branch measures stage progress; all stages done fills the first half
                // outright.
                if (this.gameState.curA <= this.gameState.curB && this.gameState.maxB <= this.gameState.maxA) {
                    if (Stage.totalStages == this.gameState.stagesDone) {
                        n6 = n5 / 2;
                    }
                    else {
                        // Integer math runs left to right: with n5 = 220, 10 stages and 3 done,
                        // 110 * 100 / 10 * 3 / 100 = 33.
                        n6 = n5 / 2 * 100 / Stage.totalStages * this.gameState.stagesDone / 100;
                    }
                    if (this.gameState.extraDone > 0) {
                        n6 += n5 / 2 * 100 / Stage.extraStages.length * this.gameState.extraDone / 100;
                    }
                    n7 = 61695;
                }
                else {
                    // Otherwise curB out of curA fills the first half and maxA out of maxB adds
                    // the second, each skipped when its divisor is 0 or less.
                    if (this.gameState.curA > 0) {
                        if (this.gameState.curA == this.gameState.curB) {
                            n6 = n5 / 2;
                        }
                        else {
                            n6 = n5 / 2 * 100 / this.gameState.curA * this.gameState.curB / 100;
                        }
                    }
                    if (this.gameState.maxB > 0) {
                        n6 += n5 / 2 * 100 / this.gameState.maxB * this.gameState.maxA / 100;
                    }
                    n7 = 37023;
                }
                n8 = n6;
                // The sum is clamped so the fill never runs past the frame.
                if (n6 > n5) {
                    n8 = n5;
                }
                n6 = n8;
                GameCanvas.gfx.setColor(0);
                // A 4-pixel fill inside a 1-pixel border drawn 35 pixels above the bottom.
                GameCanvas.gfx.fillRect(8, this.getHeight() - 35, n5 + 4, 8);
                GameCanvas.gfx.setColor(61695);
                GameCanvas.gfx.drawRect(8, this.getHeight() - 35, n5 + 4 - 1, 7);
                GameCanvas.gfx.setColor(n7);
                GameCanvas.gfx.fillRect(10, this.getHeight() - 33, n6, 4);
            }
            this.paintButtons(GameCanvas.gfx);
        }
    }

    /**
     * In landscape the game area limits width; in portrait it limits height. States 0 to 3, or a
     * missing gameState, report the full canvas size.
     */
    public final int getWidth() {
        if (this.landscape) {
            if (this.gameState == null || this.gameState.state == 0 || this.gameState.state == 1 || this.gameState.state == 2 || this.gameState.state == 3) {
                return super.getWidth();
            }
            return GameCanvas.gameAreaSize;
        }
        else {
            return super.getWidth();
        }
    }

    public final int getHeight() {
        if (this.landscape) {
            return super.getHeight();
        }
        if (this.gameState == null || this.gameState.state == 0 || this.gameState.state == 1 || this.gameState.state == 2 || this.gameState.state == 3) {
            return super.getHeight();
        }
        return GameCanvas.gameAreaSize;
    }

    /**
     * State 0 fills black; states 1 to 3 fill a background and draw splashImage centered. Other
     * states draw nothing.
     */
    private void paintBackground(final Graphics graphics) {
        switch (this.gameState.state) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                return;
            }
            case 1:
            case 2:
            case 3: {
                graphics.setColor((this.gameState.state == 3) ? 0 : 16777215);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (this.splashImage != null) {
                    int n;
                    // The vertical offset is clamped at 0, so an image taller than the screen is
                    // top-aligned; the horizontal offset is not clamped.
                    if ((n = (this.getHeight() - this.splashImage.getHeight()) / 2) < 0) {
                        n = 0;
                    }
                    graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, n, 20);
                }
            }
        }
    }

    /**
     * Draws the map and sprite groups in world coordinates, then returns to screen coordinates for
     * the overlays. Draw order sets stacking: later loops paint on top.
     */
    private void paintGameWorld(final Graphics graphics) {
        final int height = this.getHeight();
        final int width = this.getWidth();
        // A size change resizes GameState.current's map and re-lays the buttons; lastWidth and
        // lastHeight are updated afterwards either way.
        if (this.lastHeight != height || this.lastWidth != width) {
            this.landscape = (super.getWidth() > super.getHeight());
            this.layoutButtons();
            GameState.current.map.resize(width, height);
        }
        this.lastHeight = height;
        this.lastWidth = width;
        // Center the map vertically when it is shorter than the screen
        final int n = (this.gameState.map.rows * 16 < this.getHeight()) ? ((this.getHeight() - this.gameState.map.rows * 16) / 2) : 0;
        // n centers short maps: 10 rows are 160 pixels, so on a 300-pixel area n = 70 shifts the
        // map down by 70.
        graphics.translate(-this.gameState.map.viewX, -(this.gameState.map.viewY - n + this.gameState.cameraOffset));
        this.gameState.map.draw(graphics);
        // Bit 0x1 of spriteFlags gates drawing in groups 0, 3, 4 and 6; kind 22 in group 6 and
        // kind 26 in group 0 are drawn before the rest of their group so they sit underneath.
        for (int i = 0; i < this.gameState.spriteCounts[6]; ++i) {
            final Sprite sprite;
            if ((sprite = this.gameState.sprites[6][i]).kind == 22 && (this.gameState.spriteFlags[6][i] & 0x1) > 0) {
                sprite.draw(graphics);
            }
        }
        for (int j = 0; j < this.gameState.spriteCounts[6]; ++j) {
            final Sprite sprite2;
            if ((sprite2 = this.gameState.sprites[6][j]).kind != 22 && (this.gameState.spriteFlags[6][j] & 0x1) > 0) {
                sprite2.draw(graphics);
            }
        }
        for (int k = 0; k < this.gameState.spriteCounts[0]; ++k) {
            final Sprite sprite3;
            if ((sprite3 = this.gameState.sprites[0][k]).kind == 26 && (this.gameState.spriteFlags[0][k] & 0x1) > 0) {
                sprite3.draw(graphics);
            }
        }
        for (int l = 0; l < this.gameState.spriteCounts[0]; ++l) {
            final Sprite sprite4;
            if (((sprite4 = this.gameState.sprites[0][l]).kind == 17 || sprite4.kind == 15 || sprite4.kind == 45 || sprite4.kind == 10 || sprite4.kind == 2 || sprite4.kind == 44 || sprite4.kind == 14 || sprite4.kind == 20) && (this.gameState.spriteFlags[0][l] & 0x1) > 0) {
                sprite4.draw(graphics);
            }
        }
        for (int n2 = 0; n2 < this.gameState.spriteCounts[3]; ++n2) {
            final Sprite sprite5 = this.gameState.sprites[3][n2];
            if ((this.gameState.spriteFlags[3][n2] & 0x1) > 0) {
                sprite5.draw(graphics);
            }
        }
        for (int n3 = 0; n3 < this.gameState.spriteCounts[0]; ++n3) {
            final Sprite sprite6;
            if ((sprite6 = this.gameState.sprites[0][n3]).kind == 1 && (this.gameState.spriteFlags[0][n3] & 0x1) > 0) {
                sprite6.draw(graphics);
            }
        }
        // Group 1 uses the map's isVisible test instead of the flag bit.
        for (int n4 = 0; n4 < this.gameState.spriteCounts[1]; ++n4) {
            final Sprite sprite7;
            if (this.gameState.map.isVisible(sprite7 = this.gameState.sprites[1][n4])) {
                sprite7.draw(graphics);
            }
        }
        for (int n5 = 0; n5 < this.gameState.spriteCounts[2]; ++n5) {
            // Dead members of group 2 are skipped, and the player index is held back so it is
            // drawn last, above all others in the group.
            if (n5 != this.gameState.playerIndex && !((Enemy)this.gameState.sprites[2][n5]).isDead()) {
                this.gameState.sprites[2][n5].draw(graphics);
            }
        }
        // An exception while drawing the player is printed and does not stop the rest of the
        // frame.
        try {
            if (this.gameState.playerIndex != -1 && !((Enemy)this.gameState.sprites[2][this.gameState.playerIndex]).isDead()) {
                this.gameState.sprites[2][this.gameState.playerIndex].draw(graphics);
            }
        }
        catch (Exception ex) {
            final Exception ex2 = ex;
            ex.printStackTrace();
        }
        for (int n6 = 0; n6 < this.gameState.spriteCounts[5]; ++n6) {
            this.gameState.sprites[5][n6].draw(graphics);
        }
        // Group 4 is clipped to the map view and drawn in reverse index order.
        graphics.setClip(this.gameState.map.viewX, this.gameState.map.viewY, this.gameState.map.viewW, this.gameState.map.viewH);
        for (int n7 = this.gameState.spriteCounts[4] - 1; n7 >= 0; --n7) {
            if ((this.gameState.spriteFlags[4][n7] & 0x1) > 0) {
                this.gameState.sprites[4][n7].draw(graphics);
            }
        }
        if (this.gameState.playerIndex != -1 && this.gameState.sprites[2][this.gameState.playerIndex] != null && ((Enemy)this.gameState.sprites[2][this.gameState.playerIndex]).aggro) {
            ((Enemy)this.gameState.sprites[2][this.gameState.playerIndex]).updateAura();
        }
        // Aim effects are clipped to a 100 by 120 box extending from 50 left of the player and 100
        // above it.
        if (this.gameState.aimMode != 0 && this.gameState.playerIndex != -1) {
            final Sprite sprite8 = (Enemy)this.gameState.sprites[2][this.gameState.playerIndex];
            graphics.setClip(sprite8.x - 50, sprite8.y - 100, 100, 120);
            for (int n8 = 0; n8 < this.gameState.effects.length; ++n8) {
                this.gameState.effects[n8].render(sprite8.x, sprite8.y);
            }
        }
        // Exactly reverses the earlier translate, so the overlays below use screen coordinates.
        graphics.translate(this.gameState.map.viewX, this.gameState.map.viewY - n + this.gameState.cameraOffset);
        if (this.gameState.messages != null) {
            this.paintMessageBox();
        }
        else {
            // Without a message box the status bars are redrawn every frame.
            this.needsRedraw = true;
            this.paintStatusBars(graphics);
        }
        // The white flash covers the whole game area on even flashTimer values, so it blinks on
        // alternate frames.
        if (this.gameState.flashTimer != -1 && this.gameState.flashTimer % 2 == 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        paintButtons(graphics);
    }

    /**
     * true starts a fade-in at level 0; false starts a fade-out at level 15.
     */
    private static void startFade(final boolean b) {
        if (b) {
            GameCanvas.fadingIn = true;
            GameCanvas.fadingOut = false;
            GameCanvas.fadeLevel = 0;
        }
        else {
            GameCanvas.fadingOut = true;
            GameCanvas.fadingIn = false;
            GameCanvas.fadeLevel = 15;
        }
    }

    /**
     * Each iteration forces a synchronous paint that advances the fade one step, so sixteen paints
     * with 30 ms pauses take either fade to its end. A fade-in gets one more paint without the
     * overlay.
     */
    public final void transition(final boolean b) {
        startFade(b);
        for (int i = 0; i < 16; ++i) {
            flushRepaint();
            sleep(30);
        }
        if (b) {
            flushRepaint();
        }
        // Music starts only when fading in on state 3.
        if (this.gameState.state == 3 && b) {
            SoundPlayer.start();
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, which is what lets transition step
     * the fade frame by frame.
     */
    private static void flushRepaint() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    /**
     * Interruptions and other exceptions only cut the pause short.
     */
    private static void sleep(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (Exception ex) {}
    }

    /**
     * Centers loadingImage on black, then draws any message box over it.
     */
    private void paintLoadingScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.gameState.loadingImage, (this.getWidth() - this.gameState.loadingImage.getWidth()) / 2, (this.getHeight() - this.gameState.loadingImage.getHeight()) / 2, 20);
        // The clip is saved and restored because paintMessageBox changes it.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        this.paintMessageBox();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static boolean fadingIn = false;
    private static boolean fadingOut = false;
    private static int gameAreaSize = 300;

    /**
     * Sizes are recomputed on every call, but buttons are placed only in portrait. On a 240 by 400
     * canvas, panelHeight is 100, buttonWidth 58 and buttonHeight 48.
     */
    public final void layoutButtons() {
        this.panelHeight  = (short)(super.getHeight() - gameAreaSize);
        this.screenWidth  = (short) this.getWidth();
        this.buttonWidth  = (short)(this.screenWidth / 4 - 2);
        this.buttonHeight = (short)(this.panelHeight / 2 - 2);
        if (this.landscape) {
            return;
        }
        // The first portrait call creates the icon sprite and the seven buttons; the action codes
        // are listed in the same order in which the loop below fills the slots.
        if (this.buttonBounds == null) {
            this.hudSprites      = new Sprite(45);
            Sprite.loadFrames();
            this.buttonBounds    = new short[7][2];
            this.buttonActions   = new byte[this.buttonBounds.length];
            this.buttonActions[0] = 0;
            this.buttonActions[1] = 3;
            this.buttonActions[2] = 1;
            this.buttonActions[3] = 5;
            this.buttonActions[4] = 4;
            this.buttonActions[5] = 6;
            this.buttonActions[6] = 2;
        }
        // Two rows of four buttons, the third slot of the first row left empty
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (i != 0 || j != 2) {
                    // Slots are 2 pixels apart with a 1-pixel margin: button 2 (row 0, column 3)
                    // lands at x = 3 * 60 + 1 = 181, y = 301 on the canvas above.
                    this.buttonBounds[n][0] = (short)(j * (this.buttonWidth + 2) + 1);
                    this.buttonBounds[n][1] = (short)(gameAreaSize + i * (this.buttonHeight + 2) + 1);
                    ++n;
                }
            }
        }
    }

    /**
     * Blacks out the panel area: to the right of the game area in landscape, below it in portrait.
     * Then draws each button with a striped fill, a rounded border and an icon position.
     */
    private void paintButtons(final Graphics gfx) {
        if (this.gameState == null || this.gameState.state == 0 || this.gameState.state == 1 || this.gameState.state == 2 || this.gameState.state == 3) {
            return;
        }
        final int n = gameAreaSize;
        gfx.setColor(0);
        gfx.setClip(0, 0, super.getWidth(), super.getHeight());
        if (this.landscape) {
            gfx.fillRect(n, 0, this.screenWidth, this.panelHeight);
        }
        else {
            gfx.fillRect(0, n, this.screenWidth, this.panelHeight);
        }
        // Before the first portrait layout only the blank panel is drawn.
        if (this.buttonBounds == null) {
            return;
        }
        for (int j = 0; j < this.buttonBounds.length; ++j) {
            // Icon offset from the button center and animation index
            int n4 = 0;
            int n5 = 0;
            int n3 = -1;
            // Actions 0 and 1 keep n3 = -1 and get no icon; for action 5, n4 = 23 places the icon
            // 23 pixels right of the button center.
            switch (this.buttonActions[j]) {
                case 2: {
                    n4 = (n5 = 0);
                    n3 = 4;
                    break;
                }
                case 3: {
                    n4 = 0;
                    n5 = 39;
                    n3 = 2;
                    break;
                }
                case 4: {
                    n4 = 0;
                    n5 = -39;
                    n3 = 3;
                    break;
                }
                case 5: {
                    n5 = (n4 = 0);
                    n3 = 0;
                    n4 = 23;
                    break;
                }
                case 6: {
                    n5 = (n4 = 0);
                    n3 = 1;
                    n4 = -23;
                    break;
                }
            }
            for (int i = 0; i < this.buttonHeight; ++i) {
                gfx.setColor((i % 2 == 0) ? 72746 : 604999);
                gfx.drawLine(this.buttonBounds[j][0], this.buttonBounds[j][1] + i, this.buttonBounds[j][0] + this.buttonWidth, this.buttonBounds[j][1] + i);
            }
            gfx.setColor(3538936);
            gfx.drawRoundRect(this.buttonBounds[j][0], this.buttonBounds[j][1], this.buttonWidth, this.buttonHeight, 3, 3);
            if (n3 != -1) {
                this.hudSprites.setAnimation(n3);
                this.hudSprites.setPosition(this.buttonBounds[j][0] + this.buttonWidth / 2 + n4, this.buttonBounds[j][1] + this.buttonHeight / 2 + n5);
            }
        }
    }

    /**
     * Draws a 63-pixel striped box across the top of the screen with one page of messages, an
     * optional portrait and the two hint labels.
     */
    private void paintMessageBox() {
        if (this.gameState.messages == null) {
            return;
        }
        int width = this.getWidth() - 20;
        gfx.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < 63; ++i) {
            gfx.setColor((i % 2 == 0) ? 72746 : 604999);
            gfx.drawLine(10, 10 + i, 10 + width, 10 + i);
        }
        gfx.setColor(3538936);
        gfx.drawRoundRect(10, 10, width - 1, 62, 3, 3);
        // The portrait appears only on the first page, and text is then shifted 40 pixels right to
        // make room.
        if (this.gameState.pageIndex == 0 && this.gameState.portrait != null) {
            this.gameState.portrait.render(30, 50);
        }
        // Clipping to the box keeps long lines from spilling outside it.
        gfx.setClip(10, 10, width - 1, 62);
        TextRenderer.setFont(GameState.fontList, GameState.fontListStyle);
        // Stops at itemsPerPage, at the end of messages, or once a line's offset passes 53: with
        // 12-pixel lines the step is 14, so offsets 0, 14, 28 and 42 fit and 56 ends the page.
        for (int j = 0; j < this.gameState.itemsPerPage && this.gameState.pageIndex * this.gameState.itemsPerPage + j < this.gameState.messages.length && j * (TextRenderer.lineHeight(GameState.fontList) + 2) <= 53; ++j) {
            TextRenderer.drawText(this.gameState.messages[this.gameState.pageIndex * this.gameState.itemsPerPage + j], 13 + ((this.gameState.pageIndex == 0 && this.gameState.portrait != null) ? 40 : 0), 15 + j * (TextRenderer.lineHeight(GameState.fontList) + 2), 20);
        }
        String s;
        String s2;
        // altLabels switches both labels from texts 0 and 19 to texts 48 and 49.
        if (this.gameState.altLabels) {
            s = GameState.texts[48];
            s2 = GameState.texts[49];
        }
        else {
            s = GameState.texts[0];
            s2 = GameState.texts[19];
        }
        // s2 is drawn at the bottom-right corner unless hideHint is set, in which case TextDialog
        // gets an empty string in its place.
        if (!this.gameState.hideHint) {
            TextRenderer.drawText(GameState.fontMessage, s2, GameCanvas.instance.getWidth() - TextRenderer.stringWidth(GameState.fontMessage, s2) - 1, GameCanvas.instance.getHeight() - TextRenderer.lineHeight(GameState.fontMessage) - 1, 20);
        }
        TextDialog.draw(gfx, false, s, this.gameState.hideHint ? "" : s2, false, true);
    }

    /**
     * Hiding the canvas during play in state 9 pauses the player and replaces gameplay with a
     * TextDialog in state 8. Every hide sets the global pause flag and pauses sound.
     */
    public final void hideNotify() {
        if (this.gameState.screen == null && this.gameState.state == 9) {
            if (this.gameState.playerIndex != -1 && this.gameState.sprites != null && this.gameState.sprites[2][this.gameState.playerIndex] != null) {
                ((Enemy)this.gameState.sprites[2][this.gameState.playerIndex]).onPause();
            }
            this.gameState.screen = new TextDialog((byte)1);
            this.gameState.state = 8;
        }
        GameState.paused = true;
        SoundPlayer.pause();
    }

    /**
     * Music restarts only if SoundPlayer reports it was interrupted and the state is above 5 and
     * not 12.
     */
    public final void showNotify() {
        GameState.paused = false;
        if (SoundPlayer.interrupted && this.gameState.state > 5 && this.gameState.state != 12) {
            SoundPlayer.play(0, -1);
        }
    }

    /**
     * Runs only when needsRedraw is set. Lays out one icon per group-2 member from the right edge
     * leftward, each with a health bar beneath it, then draws the score, an optional timer and a
     * corner icon.
     */
    private void paintStatusBars(final Graphics graphics) {
        if (!this.needsRedraw) {
            return;
        }
        this.needsRedraw = false;
        // n is the running right edge: on a 240-wide screen a 30-pixel icon goes at 240 - 32 =
        // 208, and the next one starts left of that.
        int n = this.getWidth();
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < this.gameState.spriteCounts[2]; ++i) {
            final Enemy enemy = (Enemy)this.gameState.sprites[2][i];
            int n4;
            if (i == this.gameState.playerIndex) {
                // The player uses hudIcon; others first select frame 14 of iconBar by character
                // type so packedSize reflects that frame.
                n4 = this.gameState.hudIcon.packedSize();
            }
            else {
                this.gameState.iconBar.setFrame(14, GameCanvas.iconIdsNormal[enemy.characterType]);
                n4 = this.gameState.iconBar.packedSize();
            }
            // Icon width is packed in the second byte
            final int n5 = (n4 & 0xFF00) >> 8;
            n -= n5 + 2;
            if (i == this.gameState.playerIndex) {
                this.gameState.hudIcon.setPosition(n, 2);
            }
            else {
                this.gameState.iconBar.setPosition(n, 2);
            }
            // The bar sits 37 pixels down, 2 pixels narrower than its icon; the clip is reset
            // afterwards because drawProgressBar narrows it.
            drawProgressBar(graphics, n + 1, 37, n5 - 2, 3, enemy.maxHealth, ((Monster)enemy).health);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            if (i == this.gameState.playerIndex) {
                // The player also gets a frame-12 icon 4 pixels in from the bottom-right corner.
                this.gameState.iconBar.setFrame(12, GameCanvas.iconIdsSelected[enemy.characterType]);
                this.gameState.iconBar.setPosition(this.getWidth() - 4, this.getHeight() - 4);
            }
        }
        // Frame 11 shows scoreA when the player's characterType is 2 and scoreB otherwise, cast to
        // int.
        this.gameState.iconBar.setFrame(11, (((Enemy)this.gameState.sprites[2][this.gameState.playerIndex]).characterType == 2) ? ((int)this.gameState.scoreA) : ((int)this.gameState.scoreB));
        this.gameState.iconBar.setPosition(this.getWidth() - 17, this.getHeight() - 20);
        if (this.gameState.timerMode == 5) {
            // remaining is shown as minutes and zero-padded seconds, so 65 becomes "1:05".
            TextRenderer.drawText(GameState.fontMessage, "" + this.gameState.remaining / 60 + ":" + ((this.gameState.remaining % 60 < 10) ? "0" : "") + this.gameState.remaining % 60, 5, 5, 20);
        }
        this.gameState.iconBar.setFrame(17, 0);
        this.gameState.iconBar.setPosition(5, this.getHeight() - 2);
    }

    /**
     * Fills a black box with a red bar of (width - 2) * current / max pixels, computed in integer
     * steps: width 28, max 50, current 20 gives 2600 / 50 = 52, then 52 * 20 / 100 = 10. The clip
     * is left set to the box.
     */
    private static void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = (n3 - 2) * 100 / n5 * n6 / 100;
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(0);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(16711680);
        graphics.fillRect(n + 1, n2 + 1, n7, n4 - 2);
    }
}
