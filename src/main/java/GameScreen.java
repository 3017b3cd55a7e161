/*
 * Draws every phase of the game on a full-screen Canvas and passes key presses and releases on to
 * the GameEngine. paint chooses its output from engine.phase: a plain or logo screen, a delegate
 * screen for menu phases, or, in phase 9, the scrolled map, the entity groups in a fixed
 * back-to-front order, effects and then either the HUD or the message panel. The static graphics,
 * width and height fields are shared with helper methods and other classes, so drawInfoPanel and
 * drawFadeStep only work while a paint call is under way. fade drives a blocking run of
 * synchronous repaints, and each paint advances the fade one step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
    /**
     * Set by the constructor; refresh repaints through it, so refresh needs a GameScreen to exist
     * first.
     */
    public static GameScreen instance = null;
    /**
     * Graphics of the paint in progress, also handed to TextRenderer; the private drawing helpers
     * use it instead of a parameter.
     */
    public static Graphics graphics = null;
    /**
     * Zero until the first paint that is not a fade-out step, which reads them from the Canvas
     * once.
     */
    public static int width, height;
    public static int centerX, centerY;

    private GameEngine engine = null;
    public Image logo = null;
    public Image subLogo = null;

    /**
     * Counts game frames drawn in phase 9; even counts trigger rebuildSpatialIndex.
     */
    static int frameCount;
    /**
     * drawInfoPanel starts its first line in the second font when this is 2, and moves it from 0
     * to 1 when the panel text ends in that font.
     */
    public static int menuState;

    /**
     * Indexed by Creature.mode, which must lie in 0 to 5: portrait cell for the selected creature
     * here, for other creatures in frameIndexesAlt, and the bottom-right marker cell in
     * frameOffsets.
     */
    private static final byte[] frameIndexes = {0, 1, 2, 2, 3, 5};
    private static final byte[] frameIndexesAlt = {7, 8, 9, 9, 10, 12};
    private static final byte[] frameOffsets = {0, 0, 2, 0, 0, 0};

    private static boolean fadingIn;
    private static boolean fadingOut;
    /**
     * Fade step from 0 to 15; each paint during a fade moves it one step toward the end of the
     * run.
     */
    private static byte fadeLevel;

    public GameScreen() {
        instance = this;
        setFullScreenMode(true);
    }

    /**
     * Must run before any key event or paint, since the key handlers and paint all call through
     * engine.
     */
    public final void setEngine(GameEngine engine) {
        this.engine = engine;
    }

    public final void keyPressed(int keyCode) {
        engine.keyPressed(keyCode, -100000);
    }

    public final void keyReleased(int keyCode) {
        engine.keyReleased(keyCode);
    }

    public final void paint(Graphics g) {
        try {
            graphics = g;
            TextRenderer.graphics = g;
            // Clears any translation already on the Graphics so all drawing below starts from the
            // screen's top-left corner.
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            // During a fade-out only the stripe step is drawn; all phase drawing below is skipped.
            if (fadingOut) {
                drawFadeStep();
                return;
            }

            // Screen size is cached once; for example a 176 px wide screen gives centerX 88,
            // MenuScreen.textWidth 160 and Shot.width 211.
            if (width == 0) {
                width = getWidth();
                height = getHeight();
                centerX = width >> 1;
                centerY = height >> 1;
                MenuScreen.textWidth = width - 16;
                Shot.width = (short)((width * 6) / 5);
            }

            // Each phase chooses a whole-screen picture; a phase not listed draws nothing here,
            // though a fade-in step still runs below.
            switch (engine.phase) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    break;

                case 1:
                case 2:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                    // Anchor 3 is HCENTER|VCENTER, so the logo's centre sits at the screen centre.
                    g.drawImage(logo, centerX, centerY, 3);
                    break;

                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    if (logo != null) {
                        // Centres the logo vertically, e.g. a 100 px logo on a 208 px screen
                        // starts at y 54; a logo taller than the screen is pinned to the top, and
                        // the sub-logo goes 53 px below the logo's top, both with anchor
                        // HCENTER|TOP.
                        int logoY = (height - logo.getHeight()) / 2;
                        if (logoY < 0) {
                            logoY = 0;
                        }
                        g.drawImage(logo, centerX, logoY, 17);
                        if (subLogo != null) {
                            g.drawImage(subLogo, centerX, logoY + 53, 17);
                        }
                    }
                    break;

                case 100:
                    g.setColor(0x17282B);
                    g.fillRect(0, 0, width, height);
                    g.drawImage(logo, centerX, centerY, 3);
                    break;

                case 4:
                case 7:
                case 8:
                case 10:
                case 11:
                case 14:
                    // These phases hand the whole frame to the current screen object, which must
                    // then be non-null.
                    engine.currentScreen.paint(g);
                    break;

                case 9:
                    // An open menu during play shows the same cutscene-and-panel overlay as phase
                    // 12 instead of the map.
                    if (engine.inMenu) {
                        drawOverlay(g);
                        break;
                    }

                    frameCount++;
                    // Center the map vertically when it is shorter than the screen
                    int offsetY = (engine.viewport.rows << 4) < height
                        ? (height - (engine.viewport.rows << 4)) / 2 : 0;
                    // Map rows are 16 px, so 10 rows on a 208 px screen give an offsetY of 24. The
                    // translation back, after the effects, must undo this one exactly.
                    g.translate(-engine.viewport.viewX,
                        -(engine.viewport.viewY - offsetY + engine.animFrame));
                    // From here until the translation is undone, the map and sprites paint in map
                    // coordinates.
                    engine.viewport.render(g);

                    // Runs on every second game frame only.
                    if (frameCount % 2 == 0) {
                        engine.rebuildSpatialIndex();
                    }

                    // Painting order sets layering, later on top: group 6 except type 22, group 0
                    // of type 26, group 0 with a nonzero slot, group 3, visible group 1, group 2
                    // creatures, the selected creature, group 5, then group 4 under the view clip.
                    Sprite sprite;
                    int j;

                    for (j = 0; j < engine.entityCounts[6]; j++) {
                        if ((sprite = engine.entities[6][j]).type != 22
                            && engine.entityFlags[6][j] == 1) {
                            sprite.paint(g);
                        }
                    }
                    for (j = 0; j < engine.entityCounts[0]; j++) {
                        if ((sprite = engine.entities[0][j]).type == 26
                            && engine.entityFlags[0][j] == 1) {
                            sprite.paint(g);
                        }
                    }
                    for (j = 0; j < engine.entityCounts[0]; j++) {
                        if ((sprite = engine.entities[0][j]).slot != 0
                            && engine.entityFlags[0][j] == 1) {
                            sprite.paint(g);
                        }
                    }
                    for (j = 0; j < engine.entityCounts[3]; j++) {
                        sprite = engine.entities[3][j];
                        if (engine.entityFlags[3][j] == 1) {
                            sprite.paint(g);
                        }
                    }
                    // Group 1 is drawn only where it overlaps the viewport, without the flag test
                    // used for the other groups.
                    for (j = 0; j < engine.entityCounts[1]; j++) {
                        sprite = engine.entities[1][j];
                        if (engine.viewport.collidesWith(sprite)) {
                            sprite.paint(g);
                        }
                    }
                    // The selected creature is skipped here and drawn after the rest so it appears
                    // above the other creatures; climbing creatures are not drawn in either pass.
                    for (j = 0; j < engine.entityCounts[2]; j++) {
                        if (j != engine.selectedIndex
                            && !((Creature)engine.entities[2][j]).isClimbing()) {
                            engine.entities[2][j].paint(g);
                        }
                    }
                    // Any error looking up or casting the selected entity is ignored here so the
                    // remaining layers still draw.
                    try {
                        if (engine.selectedIndex != -1
                            && !((Creature)engine.entities[2][engine.selectedIndex]).isClimbing()) {
                            engine.entities[2][engine.selectedIndex].paint(g);
                        }
                    } catch (Exception ex) {
                    }
                    for (j = 0; j < engine.entityCounts[5]; j++) {
                        engine.entities[5][j].paint(g);
                    }
                    // The clip is given in map coordinates because the translation is still
                    // active, so only group 4 and what follows are limited to the view rectangle.
                    g.setClip(engine.viewport.viewX, engine.viewport.viewY,
                        engine.viewport.viewW, engine.viewport.viewH);

                    // Drawn from the last index down, so entry 0 ends up on top.
                    for (j = engine.entityCounts[4] - 1; j >= 0; j--) {
                        if (engine.entityFlags[4][j] == 1) {
                            engine.entities[4][j].paint(g);
                        }
                    }
                    // The selected creature's actions run from inside paint, after the layers are
                    // drawn, whenever it has a target.
                    if (engine.selectedIndex != -1 && engine.entities[2][engine.selectedIndex] != null
                        && ((Creature)engine.entities[2][engine.selectedIndex]).hasTarget) {
                        ((Creature)engine.entities[2][engine.selectedIndex]).runActions();
                    }
                    if (engine.powerups != 0 && engine.selectedIndex != -1) {
                        sprite = engine.entities[2][engine.selectedIndex];
                        // Effects are clipped to a 100 by 120 box reaching from 50 px left to 50
                        // px right of the creature's position and from 100 px above it to 20 px
                        // below.
                        g.setClip(sprite.posX - 50, sprite.posY - 100, 100, 120);
                        for (j = 0; j < engine.effects.length; j++) {
                            engine.effects[j].drawAt(sprite.posX, sprite.posY);
                        }
                    }
                    g.translate(engine.viewport.viewX,
                        engine.viewport.viewY - offsetY + engine.animFrame);

                    // A pending message replaces the HUD with the info panel.
                    if (engine.messageLines != null) {
                        drawInfoPanel();
                    } else {
                        int hudX = width;
                        // Without this the view clip set for the map would cut the HUD off.
                        setFullClip(g);
                        // Portraits and health bars are laid out right to left
                        for (j = 0; j < engine.entityCounts[2]; j++) {
                            Creature creature = (Creature)engine.entities[2][j];
                            if (j == engine.selectedIndex) {
                                engine.loaded.setCell(0, frameIndexes[creature.mode]);
                            } else {
                                engine.loaded.setCell(0, frameIndexesAlt[creature.mode]);
                            }
                            // Bits 8 to 15 of the current cell data give the cell's width, which
                            // moves hudX left before the portrait is drawn.
                            int cell = engine.loaded.getCurrentData();
                            int cellW = (cell >> 8) & 255;
                            hudX -= cellW;

                            engine.loaded.drawAt(hudX - 1, 1);
                            // Bar width scales health to the cell width less 2 and is clamped to
                            // that range, e.g. health 30 of 60 in a 26 px cell gives 12 px; a
                            // maxHealth of 0 throws and ends the frame through the outer catch.
                            int barW = creature.health * (cellW - 2) / creature.maxHealth;
                            if (barW > cellW - 2) {
                                barW = cellW - 2;
                            }
                            if (barW < 0) {
                                barW = 0;
                            }
                            // The bar is 3 px tall in dark red with a 1 px bright red line through
                            // its middle row.
                            g.setColor(0x990000);
                            g.fillRect(hudX, 25, barW, 3);
                            g.setColor(0xFF0000);
                            g.fillRect(hudX, 26, barW, 1);

                            // Only the selected creature adds a mode marker at the bottom-right
                            // corner.
                            if (j == engine.selectedIndex) {
                                engine.loaded.setCell(3, frameOffsets[creature.mode]);
                                engine.loaded.drawAt(width - 2, height - 2);
                            }
                        }
                        // The bottom-right counter shows gemsCollected when the selected creature
                        // is in mode 2 and coinsCollected otherwise.
                        engine.loaded.setCell(2,
                            ((Creature)engine.entities[2][engine.selectedIndex]).mode == 2
                            ? engine.gemsCollected : engine.coinsCollected);
                        engine.loaded.drawAt(width - 21, height - 18);

                        // In player state 5, ammo is shown as minutes and seconds with a two-digit
                        // seconds part, e.g. 125 becomes 2:05.
                        if (engine.playerState == 5) {
                            TextRenderer.drawText(0, new StringBuffer()
                                .append(engine.ammo / 60).append(":")
                                .append(engine.ammo % 60 < 10 ? "0" : "")
                                .append(engine.ammo % 60).toString(), 5, 5, 0);
                        }
                        engine.loaded.setCell(3, 1);
                        engine.loaded.drawAt(5, height - 8);
                    }

                    // While repeatCount is not -1, each even value covers the whole frame in
                    // white.
                    if (engine.repeatCount != -1
                        && engine.repeatCount % 2 == 0) {
                        g.setColor(0xFFFFFF);
                        setFullClip(g);
                        g.fillRect(0, 0, width, height);
                    }
                    break;

                case 12:
                    drawOverlay(g);
                    break;
            }

            // A fade-in step is drawn last so its stripes cover the frame just drawn.
            if (fadingIn) {
                drawFadeStep();
            }
        } catch (Throwable t) {
            engine.errorCount++;
        }
    }

    /**
     * Clears to black, centres the cutscene image in the band from y 63 down to 10 px above the
     * bottom (on a 208 px screen its centre is y 130), then draws the message panel on top.
     */
    private void drawOverlay(Graphics g) {
        setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.drawImage(engine.cutsceneImage, centerX,
            63 + (height - 63 - 10) / 2, 3);
        drawInfoPanel();
        setFullClip(g);
    }

    /**
     * Draws the message box across the top of the screen: 61 striped rows inside a rounded outline
     * at (4,4), an optional portrait on the first page, up to one page of message lines and the
     * soft-key labels.
     */
    private void drawInfoPanel() {
        if (engine.messageLines == null) {
            return;
        }

        int panelW = width - 8;
        setFullClip(graphics);
        for (int j = 1; j < 62; j++) {
            graphics.setColor(j % 2 == 0 ? 72746 : 604999);
            graphics.drawLine(4, j + 4, panelW + 4, j + 4);
        }
        graphics.setColor(3538936);
        graphics.drawRoundRect(4, 4, panelW, 62, 3, 3);

        // On the first page with a text sprite, the portrait sits at (28,46) and the lines are
        // indented 39 px further.
        if (engine.pageIndex == 0 && engine.textSprite != null) {
            engine.textSprite.drawAt(28, 46);
        }

        // highlighted carries the colour state from line to line, so a line ending in the colorB state
        // starts the next line in it. With menuState 2, the first line starts in that state.
        boolean highlighted = menuState == 2;
        // The second style is GameEngine.highlightFont, so a '~' in a line toggles between font 0
        // and it.
        TextRenderer.setColors(0, GameEngine.highlightFont);
        // Lines stop at the page size, the end of the message, or when a line's top would pass 53
        // px down the panel; with a rowSpacing of 12 that allows at most 5 lines.
        for (int i = 0; i < engine.linesPerPage
            && engine.pageIndex * engine.linesPerPage + i < engine.messageLines.length
            && i * MenuScreen.rowSpacing <= 53; i++) {
            highlighted = TextRenderer.drawText(
                highlighted ? GameEngine.highlightFont : 0,
                engine.messageLines[engine.pageIndex * engine.linesPerPage + i],
                11 + (engine.pageIndex == 0 && engine.textSprite != null ? 39 : 0),
                11 + i * MenuScreen.rowSpacing, 20);
        }
        if (highlighted && menuState == 0) {
            menuState = 1;
        }

        String leftLabel;
        String rightLabel;
        // lockedFlag selects label pair 48 and 49 instead of 0 and 19.
        if (engine.lockedFlag) {
            leftLabel = GameEngine.menuLabels[48];
            rightLabel = GameEngine.menuLabels[49];
        } else {
            leftLabel = GameEngine.menuLabels[0];
            rightLabel = GameEngine.menuLabels[19];
        }

        // With victoryFlag set, the right label is neither drawn here nor passed to the soft keys.
        if (!engine.victoryFlag) {
            TextRenderer.drawText(0, rightLabel,
                width - TextRenderer.getTextWidth(0, rightLabel) - 1,
                height - MenuScreen.lineHeight - 1, 0);
        }

        MenuScreen.drawSoftKeys(graphics, false,
            leftLabel, engine.victoryFlag ? null : rightLabel, null);
    }

    /**
     * Leaving the screen during play with no menu open swaps in a MenuScreen at phase 8 and resets
     * the selected creature's flags; errors there are ignored so paused is set in every case.
     */
    protected final void hideNotify() {
        try {
            if (engine.currentScreen == null && engine.phase == 9) {
                engine.currentScreen = new MenuScreen((byte)1);
                engine.phase = 8;
                if (engine.selectedIndex != -1
                    && engine.entities[2][engine.selectedIndex] != null) {
                    ((Creature)engine.entities[2][engine.selectedIndex]).resetFlags();
                }
            }
        } catch (Exception ex) {
        }
        GameEngine.paused = true;
    }

    /**
     * Only clears paused; the menu chosen in hideNotify stays in place.
     */
    protected final void showNotify() {
        GameEngine.paused = false;
    }

    static void setFullClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, which fade relies on to draw one
     * step per call.
     */
    public static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Blocks for 16 frames about 33 ms apart, roughly half a second. A fade-in counts fadeLevel up
     * from 0 so the black stripes shrink; a fade-out counts down from 15 so they grow to a full
     * black screen. After a fade-in one more repaint draws the frame without stripes, since the
     * flags clear once fadeLevel reaches 16.
     */
    public final void fade(boolean in) {
        if (in) {
            fadingIn = true;
            fadingOut = false;
            fadeLevel = 0;
        } else {
            fadingOut = true;
            fadingIn = false;
            fadeLevel = 15;
        }
        for (int i = 0; i < 16; i++) {
            refresh();
            try {
                Thread.sleep(33L);
            } catch (Exception ex) {
            }
        }
        if (in) {
            refresh();
        }
    }

    /**
     * Within each 16 px band the top 16 minus fadeLevel rows are filled black, e.g. fadeLevel 12
     * leaves 4 black rows per band, and level 0 fills the screen; the flags clear once the level
     * leaves 0 to 15.
     */
    private static void drawFadeStep() {
        setFullClip(graphics);
        graphics.setColor(0);
        if (fadeLevel == 0) {
            graphics.fillRect(0, 0, width, height);
        } else {
            for (int y = 0; y < height; y += 16) {
                graphics.fillRect(0, y, width, 16 - fadeLevel);
            }
        }
        fadeLevel += (fadingIn ? 1 : -1);
        if (fadeLevel >= 16 || fadeLevel < 0) {
            fadingIn = false;
            fadingOut = false;
        }
    }
}
