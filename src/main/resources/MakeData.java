import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the binary data files and the pictures of the game into src/main/resources: /li, /f,
 * /sd, /si, /m0../m7 and every PNG. The texts (/t0, /t1) are plain files written by hand.
 * Run from the project root: java src/main/resources/MakeData.java
 * The output is the same on every run (fixed font file, no antialiasing, no random numbers).
 * The layouts follow the code that reads them: GameEngine (/li, /m*), TextRenderer (/f),
 * SpriteSet (/sd, /si), TileMap and the map record classes (/m*).
 */
public class MakeData {

    static final String OUT = "src/main/resources/";
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        writeLanguages();
        writeFont();
        writePictures();
        Sprites.write();
        Maps.write();
    }

    // ---------------------------------------------------------------- helpers

    static void save(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(OUT + name));
        out.write(data);
        out.close();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void savePng(String name, BufferedImage img) throws IOException {
        save(name, png(img));
    }

    static Font font(float size) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(size);
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /** A flat-colour placeholder with a darker frame and a centred label. */
    static BufferedImage placeholder(int w, int h, Color c, String label) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null) {
            label(g, label, w / 2, h / 2, Color.WHITE, 11f);
        }
        g.dispose();
        return img;
    }

    static void label(Graphics2D g, String text, int cx, int cy, Color c, float size) throws Exception {
        g.setFont(font(size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(c);
        g.drawString(text, cx - fm.stringWidth(text) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    // ---------------------------------------------------------------- /li

    /** Language ids: 0 English, 3 German (languageFrames 0 and 1, the frames of l.png). */
    static final byte[] LANGUAGES = {0, 3};
    static final String[] LANGUAGE_NAMES = {"English", "Deutsch"};

    static void writeLanguages() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(LANGUAGES.length);
        b.write(LANGUAGES);
        save("li", b.toByteArray());
    }

    // ---------------------------------------------------------------- /f

    static final String PRIMARY = ".,:;!?'\"-+/()%&*=<>#@_\u00df";
    static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // 'i' is drawn dotless; TextRenderer adds overlay 8 (the dot) to it.
    static final String LOWER = "abcdefgh\u0131jklmnopqrstuvwxyz";
    static final String DIGITS = "0123456789";
    /**
     * Overlays, placed after the characters: their index n is reached by style n + 2 (styles 1
     * and 2 give overlay 0, which is drawn 2 px further right).
     */
    static final String OVERLAYS = "\u02d9\u00b4`\u02c6\u00a8\u02dc\u02da\u02c7\u02d9";
    /** For each overlay, the accented letter and the plain letter whose difference it is. */
    static final String OVERLAY_FROM = "i\u0131\u00e9e\u00e8e\u00eae\u00ebe\u00f1n\u00e5a\u011bei\u0131";
    static final String ACCENTED = "\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u010d\u00e9\u00e8\u00ea\u00eb\u011b\u00ed\u00ec\u00ee\u00ef\u00f1\u00f3\u00f2\u00f4\u00f6\u00f5\u0161\u00fa\u00f9\u00fb\u00fc\u016f\u00fd\u017e"
            + "\u00c1\u00c0\u00c2\u00c4\u00c3\u00c5\u010c\u00c9\u00c8\u00ca\u00cb\u011a\u00cd\u00cc\u00ce\u00cf\u00d1\u00d3\u00d2\u00d4\u00d6\u00d5\u0160\u00da\u00d9\u00db\u00dc\u016e\u00dd\u017d";
    static final String ACCENT_BASE = "aaaaaaceeeeeiiiinooooosuuuuuyz" + "AAAAAACEEEEEIIIINOOOOOSUUUUUYZ";
    static final byte[] ACCENT_STYLE = {3, 4, 5, 6, 7, 8, 9, 3, 4, 5, 6, 9, 3, 4, 5, 6, 7, 3, 4, 5, 6, 7, 9, 3, 4, 5, 6, 8, 3, 9,
        3, 4, 5, 6, 7, 8, 9, 3, 4, 5, 6, 9, 3, 4, 5, 6, 7, 3, 4, 5, 6, 7, 9, 3, 4, 5, 6, 8, 3, 9};

    /**
     * One glyph set (flags 15: primary, upper, lower and digits) with two colour sheets: 0 white
     * for normal text, 1 yellow for highlighted text.
     */
    /** One character drawn white in a cell, its baseline at ascent + 2. */
    static BufferedImage render(Font f, String s, int cellH, int ascent) {
        BufferedImage cell = new BufferedImage(cellH * 2, cellH + 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(cell);
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.drawString(s, 1, ascent + 2);
        g.dispose();
        return cell;
    }

    static void writeFont() throws Exception {
        String chars = PRIMARY + UPPER + LOWER + DIGITS + OVERLAYS;
        Font f = font(11f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = graphics(probe).getFontMetrics(f);
        int ascent = fm.getAscent();
        int cellH = ascent + fm.getDescent();
        int lineHeight = cellH;
        int sheetW = 250;
        // Render every glyph in its own cell, crop it to its ink, and pack the crops in rows.
        int[] rects = new int[chars.length()];
        byte[] offsets = new byte[chars.length()];
        BufferedImage[] crops = new BufferedImage[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage cell = render(f, chars.substring(i, i + 1), cellH, ascent);
            if (i >= chars.length() - OVERLAYS.length()) {
                // An overlay is what its accented letter adds to the plain letter.
                int o = i - (chars.length() - OVERLAYS.length());
                BufferedImage plain = render(f, OVERLAY_FROM.substring(2 * o + 1, 2 * o + 2), cellH, ascent);
                cell = render(f, OVERLAY_FROM.substring(2 * o, 2 * o + 1), cellH, ascent);
                for (int y = 0; y < cell.getHeight(); y++) {
                    for (int x = 0; x < cell.getWidth(); x++) {
                        if ((plain.getRGB(x, y) >>> 24) != 0) {
                            cell.setRGB(x, y, 0);
                        }
                    }
                }
            }
            int x0 = cell.getWidth(), y0 = cell.getHeight(), x1 = -1, y1 = -1;
            for (int y = 0; y < cell.getHeight(); y++) {
                for (int x = 0; x < cell.getWidth(); x++) {
                    if ((cell.getRGB(x, y) >>> 24) != 0) {
                        x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                    }
                }
            }
            if (x1 < 0) {
                x0 = 0; y0 = 2; x1 = 0; y1 = 2;
            }
            crops[i] = cell.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
            offsets[i] = (byte) (y0 - 2);
        }
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < crops.length; i++) {
            int w = crops[i].getWidth(), h = crops[i].getHeight();
            if (x + w > sheetW) {
                x = 0; y += rowH + 1; rowH = 0;
            }
            rects[i] = (x << 24) | (y << 16) | (w << 8) | h;
            x += w + 1;
            rowH = Math.max(rowH, h);
        }
        int sheetH = y + rowH;
        Color[] colours = {Color.WHITE, new Color(255, 216, 0)};
        byte[][] sheets = new byte[colours.length][];
        for (int c = 0; c < colours.length; c++) {
            BufferedImage sheet = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < crops.length; i++) {
                int rx = rects[i] >>> 24, ry = (rects[i] >> 16) & 255;
                for (int yy = 0; yy < crops[i].getHeight(); yy++) {
                    for (int xx = 0; xx < crops[i].getWidth(); xx++) {
                        if ((crops[i].getRGB(xx, yy) >>> 24) != 0) {
                            sheet.setRGB(rx + xx, ry + yy, colours[c].getRGB());
                        }
                    }
                }
            }
            sheets[c] = png(sheet);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);                  // glyph set count
        out.writeUTF(PRIMARY);
        out.writeUTF(UPPER);
        out.writeUTF(LOWER.replace('\u0131', 'i'));
        out.writeUTF(DIGITS);
        out.writeUTF("");                  // symbols (unused with flags 15)
        out.writeUTF(ACCENTED);            // fallback characters
        out.writeUTF(ACCENT_BASE);         // their base characters
        out.writeByte(ACCENT_STYLE.length);
        out.write(ACCENT_STYLE);           // overlay style per fallback character
        out.writeByte(15);                 // flags: primary, upper, lower, digits
        out.writeByte(lineHeight);
        out.writeByte(1);                  // advance between glyphs
        out.writeByte(0);                  // ignored
        out.writeByte(Math.max(3, fm.charWidth(' ')));  // space width
        // Baseline: overlays end 2 px above the glyph top (MicroEmulator draws a bottom-anchored
        // region one pixel lower than MIDP says, which leaves the 1 px gap of the font).
        out.writeByte(-2);
        out.writeByte(0);                  // first sheet
        out.writeByte(colours.length - 1); // colour sheets - 1
        out.writeByte(rects.length);
        for (int i = 0; i < rects.length; i++) {
            out.writeInt(rects[i]);
        }
        out.write(offsets);
        for (int c = 0; c < sheets.length; c++) {
            out.writeByte(0);              // no palette variants
            out.writeShort(sheets[c].length);
            out.write(sheets[c]);
        }
        out.close();
        save("f", bytes.toByteArray());
        System.out.println("f: line height " + lineHeight + ", " + rects.length + " glyphs, sheet " + sheetW + "x" + sheetH);
    }

    // ---------------------------------------------------------------- pictures

    static void writePictures() throws Exception {
        Color bg = new Color(0x17282B);
        savePng("d.png", placeholder(120, 60, new Color(0x3060C0), "Developer"));
        savePng("p.png", placeholder(120, 60, new Color(0x30A060), "Publisher"));
        savePng("s.png", placeholder(160, 80, new Color(0xC06030), "Title"));
        // sub<n>.png: the language's sub logo under s.png, n = languageFrames of the language id.
        for (int i = 0; i < LANGUAGES.length; i++) {
            int n = LANGUAGES[i] == 0 ? 0 : 1;
            savePng("sub" + n + ".png", placeholder(100, 20, new Color(0x805020), LANGUAGE_NAMES[i]));
        }
        savePng("mt.png", placeholder(150, 40, new Color(0xC06030), "Title"));
        // c1.png is the soft-key bar tile; c2..c4 are loaded but not drawn.
        savePng("c1.png", placeholder(8, 20, new Color(0x203850), null));
        for (int i = 2; i <= 4; i++) {
            savePng("c" + i + ".png", placeholder(8, 8, new Color(0x203850), null));
        }
        // l.png: one frame per /li entry, stacked in languageFrames order (0 English, 1 German).
        BufferedImage l = new BufferedImage(80, 20 * LANGUAGES.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(l);
        for (int i = 0; i < LANGUAGES.length; i++) {
            int frame = LANGUAGES[i] == 0 ? 0 : 1;
            g.setColor(new Color(0x305070));
            g.fillRect(0, frame * 20, 80, 20);
            g.setColor(new Color(0x6090B0));
            g.drawRect(0, frame * 20, 79, 19);
            label(g, LANGUAGE_NAMES[i], 40, frame * 20 + 10, Color.WHITE, 11f);
        }
        g.dispose();
        savePng("l.png", l);
        // Tile sets: 12x12 tiles numbered from 1, row by row (see Maps for their use).
        for (int id = 0; id < 2; id++) {
            savePng("ts_" + id + ".png", Maps.tileset(id));
        }
        // Cutscenes of the exit triggers (cs_<mapLevel + 1>) and the final pictures.
        for (int i = 1; i <= 7; i++) {
            savePng("cs_" + i + ".png", placeholder(160, 100, new Color(0x506080), "Cutscene " + i));
        }
        savePng("cs_f.png", placeholder(160, 100, new Color(0x508060), "The end"));
        savePng("cs_fl.png", placeholder(80, 30, new Color(0x805050), "Alone"));
        savePng("NoWapLink1.png", placeholder(120, 60, new Color(0x606060), "No link"));
        savePng("WapLink1.png", placeholder(120, 60, new Color(0x6060A0), "More games"));
    }

    // ---------------------------------------------------------------- /sd and /si

    /**
     * Sprite sets. Set k draws from image slot 2k (group 2k, one image) and, when its frames are
     * mirrorable, from slot 2k + 1 (group 2k + 1, the mirrored copy). Every frame (element) is one
     * piece: a cell of the set's image. Anchors: BOTTOM puts the cell's bottom centre at the sprite
     * position (the frame box is the same rectangle), TOPLEFT its top-left corner, CENTER its
     * centre, CORNER its bottom-right corner.
     */
    static class Sprites {
        static final int BOTTOM = 0, TOPLEFT = 1, CENTER = 2, CORNER = 3, SETS = 30;

        /** One element: a cell of size w x h with its anchor, colour and label. */
        static class Cell {
            int w, h, anchor, rect;
            Color colour;
            String label;
            boolean mirror, highlight;
            Cell(int w, int h, int anchor, Color colour, String label, boolean mirror) {
                this.w = w; this.h = h; this.anchor = anchor; this.colour = colour; this.label = label; this.mirror = mirror;
            }
        }

        /** One animation: element indices, ticks per frame, played once (with end callback) or looped. */
        static class Anim {
            int[] frames;
            int ticks;
            boolean once;
            Anim(int[] frames, int ticks, boolean once) { this.frames = frames; this.ticks = ticks; this.once = once; }
        }

        static class Set {
            List<Cell> cells = new ArrayList<Cell>();
            List<Anim> anims = new ArrayList<Anim>();
            boolean mirror;
        }

        static Color colour(int set) {
            return Color.getHSBColor((set * 0.618f) % 1f, 0.65f, 0.9f);
        }

        /**
         * A plain set: two cells of w x h (the second with a lighter top band, so animations
         * show), anims looping animations of two frames, those in once played once with an end
         * callback (four frames), frames[a] (if given) frames for animation a.
         */
        static Set plain(int k, int w, int h, int anchor, int anims, int[] once, boolean mirror) {
            Set s = new Set();
            s.mirror = mirror;
            String label = String.valueOf(k);
            s.cells.add(new Cell(w, h, anchor, colour(k), label, mirror));
            Cell c = new Cell(w, h, anchor, colour(k), label, mirror);
            c.highlight = true;
            s.cells.add(c);
            for (int a = 0; a < anims; a++) {
                boolean o = false;
                for (int i = 0; i < once.length; i++) {
                    o |= once[i] == a;
                }
                s.anims.add(o ? new Anim(new int[]{0, 1, 0, 1}, 3, true) : new Anim(new int[]{0, 1}, 4, false));
            }
            return s;
        }

        static Set[] sets() {
            Set[] s = new Set[SETS];
            int[] none = {};
            // Heroes (type 8): set 0 kind 8, set 2 the other kinds.
            s[0] = plain(0, 14, 26, BOTTOM, 50, new int[]{1, 8, 46, 48}, true);
            s[2] = plain(2, 14, 26, BOTTOM, 40, new int[]{1, 6, 8, 9, 39}, true);
            // Party members (type 0) by mode: 0 -> 1, 1 -> 6, 2 and 3 -> 10, 4 -> 13, 5 -> 24.
            // 0 walk, 1 use (once), 2 stand, 3 crouch, 4 hurt (once), 5 die (once), 6 cower, 7 jump, 8 climb.
            // Taller than 28 px (one box for every animation): a Hero's shot flies 30 px up (24 crouched).
            int[] creatureOnce = {1, 4, 5};
            s[1] = plain(1, 16, 30, BOTTOM, 10, creatureOnce, true);
            s[6] = plain(6, 14, 30, BOTTOM, 10, creatureOnce, true);
            s[10] = plain(10, 12, 30, BOTTOM, 10, creatureOnce, true);
            s[13] = plain(13, 18, 30, BOTTOM, 10, creatureOnce, true);
            s[24] = plain(24, 20, 32, BOTTOM, 10, creatureOnce, true);
            // Player (type 28).
            s[3] = plain(3, 14, 24, BOTTOM, 12, new int[]{2, 3}, true);
            // Monsters (type 2) by state; set 5 also type 20.
            int[] monsterOnce = {1, 3, 4, 5, 8};
            s[4] = plain(4, 20, 14, BOTTOM, 10, monsterOnce, true);
            s[5] = plain(5, 20, 14, BOTTOM, 10, monsterOnce, true);
            s[7] = plain(7, 20, 14, BOTTOM, 10, monsterOnce, true);
            // Shadow (anim 0, frames 0..2) and type 14.
            s[8] = plain(8, 12, 4, BOTTOM, 4, none, false);
            s[8].anims.set(0, new Anim(new int[]{0, 1, 0}, 4, false));
            s[9] = plain(9, 12, 12, BOTTOM, 4, none, true);
            // Hero indicator above the head: anims 0..4.
            s[11] = labelled(11, 8, 10, BOTTOM, new String[]{"!", "?", "z", "+", "x"});
            s[12] = hud();
            s[14] = plain(14, 16, 16, BOTTOM, 4, none, false);   // type 1: box
            s[15] = plain(15, 12, 12, BOTTOM, 4, none, true);    // type 23
            s[16] = plain(16, 12, 24, BOTTOM, 4, none, false);   // type 21: collectible / trigger
            s[17] = medals();
            s[18] = plain(18, 16, 16, BOTTOM, 4, none, false);   // type 26
            s[19] = plain(19, 12, 12, BOTTOM, 4, none, true);    // type 30
            s[20] = plain(20, 8, 8, BOTTOM, 2, none, false);     // type 17: coin, 0 flying, 1 idle
            s[21] = plain(21, 6, 6, CENTER, 2, none, true);      // type 100
            s[22] = plain(22, 8, 8, BOTTOM, 1, new int[]{0}, false); // type 101: removed at the end
            s[23] = plain(23, 10, 10, BOTTOM, 2, new int[]{1}, false); // type 44: 1 burns the fuse
            // Effects and key hints over the selected creature: anims 0..6, anim 5 also mirrored.
            s[25] = labelled(25, 12, 12, CENTER, new String[]{"<", ">", "^", "v", "5", "/", "*"});
            s[26] = arrows();
            s[27] = plain(27, 12, 12, BOTTOM, 4, none, true);    // type 12
            s[28] = plain(28, 6, 6, CENTER, 8, none, true);      // free: shots
            s[29] = plain(29, 12, 12, BOTTOM, 4, none, true);    // overlay, companion, type 45
            return s;
        }

        /** One cell per label; animation a shows cell a (two frames: plain and highlighted). */
        static Set labelled(int k, int w, int h, int anchor, String[] labels) {
            Set s = new Set();
            s.mirror = true;
            for (int a = 0; a < labels.length; a++) {
                for (int hl = 0; hl < 2; hl++) {
                    Cell c = new Cell(w, h, anchor, colour(k), labels[a], true);
                    c.highlight = hl == 1;
                    s.cells.add(c);
                }
                s.anims.add(new Anim(new int[]{2 * a, 2 * a + 1}, 4, false));
            }
            return s;
        }

        /**
         * HUD (set 12): anim 0 the portraits (frames 0..5 selected, 7..12 not, by mode), anim 1
         * the speaker portraits (frames 0..4), anim 2 the counter (frame n shows n), anim 3 the
         * skill icons (frames 0 and 2 at the bottom-right corner, frame 1 at the left).
         */
        static Set hud() {
            Set s = new Set();
            int[] modeSet = {1, 6, 10, 10, 13, 24};
            int[] frameMode = {0, 1, 2, 4, 3, 5};   // portrait frame 0..5 -> mode (frame 4 unused)
            int[] portraits = new int[13];
            for (int f = 0; f < 13; f++) {
                int m = frameMode[f % 7 == 6 ? 0 : f % 7 > 5 ? 5 : f % 7];
                Cell c = new Cell(22, 22, TOPLEFT, colour(modeSet[m]), String.valueOf(m), false);
                c.highlight = f < 7;
                portraits[f] = s.cells.size();
                s.cells.add(c);
            }
            s.anims.add(new Anim(portraits, 4, false));
            int[] speakers = new int[5];
            for (int f = 0; f < 5; f++) {
                speakers[f] = s.cells.size();
                s.cells.add(new Cell(34, 34, BOTTOM, colour(modeSet[f]), String.valueOf(f + 1), false));
            }
            s.anims.add(new Anim(speakers, 4, false));
            int[] counter = new int[31];
            for (int f = 0; f < 31; f++) {
                counter[f] = s.cells.size();
                s.cells.add(new Cell(18, 14, TOPLEFT, new Color(0x806000), String.valueOf(f), false));
            }
            s.anims.add(new Anim(counter, 4, false));
            int[] icons = new int[3];
            for (int f = 0; f < 3; f++) {
                icons[f] = s.cells.size();
                s.cells.add(f == 1 ? new Cell(12, 8, TOPLEFT, new Color(0x405080), null, false)
                        : new Cell(16, 16, CORNER, new Color(f == 0 ? 0x408040 : 0x804040), f == 0 ? "5" : "G", false));
            }
            s.anims.add(new Anim(icons, 4, false));
            // Frame 1 of anim 3 is drawn at (5, height - 8): its box starts 8 px above.
            return s;
        }

        /** Result medals (set 17): anim n is rating n (0 none, 1 bronze, 2 silver, 3 gold). */
        static Set medals() {
            Set s = new Set();
            Color[] c = {new Color(0x606060), new Color(0xB07030), new Color(0xC0C0C0), new Color(0xE0B000)};
            for (int a = 0; a < 4; a++) {
                s.cells.add(new Cell(24, 24, CENTER, c[a], String.valueOf(a), false));
                Cell h = new Cell(24, 24, CENTER, c[a], String.valueOf(a), false);
                h.highlight = true;
                s.cells.add(h);
                s.anims.add(new Anim(new int[]{2 * a, 2 * a + 1}, 6, false));
            }
            return s;
        }

        /** Menu arrows (set 26): 0 right, 1 left (two frames each), 2 up, 3 down. Type 10 plays 0. */
        static Set arrows() {
            Set s = new Set();
            String[] dir = {">", "<", "^", "v"};
            for (int a = 0; a < 4; a++) {
                s.cells.add(new Cell(9, 9, CENTER, new Color(0xE0B000), dir[a], false));
                Cell h = new Cell(9, 9, CENTER, new Color(0xE0B000), dir[a], false);
                h.highlight = true;
                s.cells.add(h);
                s.anims.add(new Anim(new int[]{2 * a, 2 * a + 1}, 4, false));
            }
            return s;
        }

        static int dx(Cell c) {
            return c.anchor == TOPLEFT ? 0 : c.anchor == CORNER ? -c.w : -c.w / 2;
        }

        static int dy(Cell c) {
            return c.anchor == TOPLEFT ? (c.h == 8 ? -8 : 0) : c.anchor == CENTER ? -c.h / 2 : -c.h;
        }

        static void write() throws Exception {
            Set[] sets = sets();
            // Lay out every set's cells in rows of its image.
            ByteArrayOutputStream images = new ByteArrayOutputStream();
            DataOutputStream si = new DataOutputStream(images);
            List<int[]> runs = new ArrayList<int[]>();
            int rectBase = 0;
            for (int k = 0; k < SETS; k++) {
                Set set = sets[k];
                int x = 0, y = 0, rowH = 0, imgW = 0;
                int[] rects = new int[set.cells.size()];
                int[] xs = new int[rects.length], ys = new int[rects.length];
                for (int i = 0; i < rects.length; i++) {
                    Cell c = set.cells.get(i);
                    if (x + c.w > 240) {
                        x = 0; y += rowH; rowH = 0;
                    }
                    xs[i] = x; ys[i] = y;
                    rects[i] = (x << 24) | (y << 16) | (c.w << 8) | c.h;
                    c.rect = rectBase + i;
                    x += c.w;
                    rowH = Math.max(rowH, c.h);
                    imgW = Math.max(imgW, x);
                }
                BufferedImage img = new BufferedImage(imgW, y + rowH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = graphics(img);
                for (int i = 0; i < rects.length; i++) {
                    Cell c = set.cells.get(i);
                    g.setColor(c.colour);
                    g.fillRect(xs[i], ys[i], c.w, c.h);
                    g.setColor(c.highlight ? c.colour.brighter().brighter() : c.colour.darker());
                    g.drawRect(xs[i], ys[i], c.w - 1, c.h - 1);
                    if (c.mirror && c.w >= 8) {
                        // A dark stripe marks the front: right, or left in the mirrored copy.
                        g.setColor(c.colour.darker().darker());
                        g.fillRect(xs[i] + c.w - 3, ys[i] + 1, 2, Math.max(1, c.h / 3));
                    }
                    if (c.label != null) {
                        g.setClip(xs[i], ys[i], c.w, c.h);
                        label(g, c.label, xs[i] + c.w / 2, ys[i] + c.h / 2, Color.WHITE, c.h < 12 ? 8f : 10f);
                        g.setClip(null);
                    }
                }
                g.dispose();
                byte[] data = png(img);
                si.writeByte(0);
                si.writeShort(data.length);
                si.write(data);
                si.writeByte(0x80);       // slot 2k + 1: mirrored copy of slot 2k
                runs.add(rects);
                runs.add(new int[0]);
                rectBase += rects.length;
            }
            si.close();
            save("si", images.toByteArray());

            ByteArrayOutputStream index = new ByteArrayOutputStream();
            DataOutputStream sd = new DataOutputStream(index);
            sd.writeByte(SETS);
            for (int k = 0; k < SETS; k++) {
                sd.writeByte(1);          // one variant
            }
            sd.writeByte(2 * SETS);
            for (int k = 0; k < 2 * SETS; k++) {
                sd.writeByte(1);          // every group holds one image
            }
            sd.writeShort(rectBase);
            for (int[] run : runs) {
                sd.writeByte(run.length);
                for (int r : run) {
                    sd.writeInt(r);
                }
            }
            sd.close();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);
            out.writeShort(index.size());
            out.write(index.toByteArray());
            for (int k = 0; k < SETS; k++) {
                Set set = sets[k];
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(rec);
                r.writeByte(0);           // no extras, no key offsets
                if (set.mirror) {
                    r.writeByte(2);
                    r.writeByte(2 * k);
                    r.writeByte(2 * k + 1);
                } else {
                    r.writeByte(1);
                    r.writeByte(2 * k);
                }
                r.writeByte(set.cells.size());
                for (Cell c : set.cells) {
                    r.writeByte(1);       // one piece
                    r.writeShort(c.rect);
                    r.writeByte(dx(c));
                    r.writeByte(dy(c));
                    r.writeInt(((dx(c) & 255) << 24) | ((dy(c) & 255) << 16) | (c.w << 8) | c.h);
                    r.writeByte(c.mirror ? 1 : 0);
                }
                r.writeByte(set.anims.size());
                for (Anim a : set.anims) {
                    r.writeByte(a.frames.length);
                    r.writeByte(a.once ? 1 : 0);
                    r.writeByte(a.once ? 1 : 0);
                    for (int f : a.frames) {
                        r.writeByte(f);
                        r.writeByte(a.ticks - 1);
                    }
                }
                r.close();
                out.writeShort(rec.size());
                out.write(rec.toByteArray());
            }
            out.close();
            save("sd", all.toByteArray());
            System.out.println("sd: " + SETS + " sets, " + rectBase + " rects; si: " + images.size() + " bytes");
        }
    }

    // ---------------------------------------------------------------- /m0../m7 and ts_<id>.png

    /**
     * Stage maps, drawn as text: one character per 12 x 12 cell. '#' ground and '=' wall (cell
     * type 1, solid), '-' ledge (type 2, stood on from above), 'H' ladder picture, '~' water,
     * 'F' flag picture, '.' empty (type -1). Every cell gets the tile set's background tile.
     */
    static class Maps {
        // Tile numbers (1-based, row by row in ts_<id>.png).
        static final int GROUND = 1, WALL = 2, LEDGE = 3, LADDER = 4, SKY = 5, WATER = 6, FLAG = 7;
        static final Color[][] PALETTES = {
            {new Color(0x7A5230), new Color(0x808890), new Color(0xA07040), new Color(0xC09050), new Color(0x5080C0), new Color(0x2040A0), new Color(0xE03030)},
            {new Color(0x504060), new Color(0x606070), new Color(0x806060), new Color(0xB0A060), new Color(0x202830), new Color(0x204070), new Color(0xE0C030)},
        };

        static BufferedImage tileset(int id) {
            Color[] p = PALETTES[id];
            BufferedImage img = new BufferedImage(48, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(img);
            for (int t = 0; t < 7; t++) {
                int x = t % 4 * 12, y = t / 4 * 12;
                Color c = p[t];
                switch (t + 1) {
                case GROUND:
                    g.setColor(c); g.fillRect(x, y, 12, 12);
                    g.setColor(new Color(0x40A040)); g.fillRect(x, y, 12, 3);
                    break;
                case WALL:
                    g.setColor(c); g.fillRect(x, y, 12, 12);
                    g.setColor(c.darker()); g.drawRect(x, y, 11, 11); g.drawLine(x, y + 6, x + 11, y + 6);
                    break;
                case LEDGE:
                    g.setColor(p[SKY - 1]); g.fillRect(x, y, 12, 12);
                    g.setColor(c); g.fillRect(x, y, 12, 4);
                    break;
                case LADDER:
                    g.setColor(p[SKY - 1]); g.fillRect(x, y, 12, 12);
                    g.setColor(c); g.fillRect(x + 2, y, 2, 12); g.fillRect(x + 8, y, 2, 12);
                    g.fillRect(x + 2, y + 2, 8, 1); g.fillRect(x + 2, y + 8, 8, 1);
                    break;
                case FLAG:
                    g.setColor(p[SKY - 1]); g.fillRect(x, y, 12, 12);
                    g.setColor(Color.WHITE); g.fillRect(x + 2, y, 1, 12);
                    g.setColor(c); g.fillRect(x + 3, y, 7, 5);
                    break;
                default:
                    g.setColor(c); g.fillRect(x, y, 12, 12);
                }
            }
            g.dispose();
            return img;
        }

        /** A stage: its rows, tile set, win rule (playerState) and progress index (mapLevel). */
        static class Stage {
            String[] rows;
            int tileset, rule, progress;
            ByteArrayOutputStream sprites = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(sprites);
            int count;

            Stage(int tileset, int rule, int progress, String... rows) {
                this.tileset = tileset; this.rule = rule; this.progress = progress; this.rows = rows;
            }

            /**
             * Starts a record of the given type with its feet on the bottom of row and its centre
             * in column col (stored as 4/3 of the position, which the reader scales by 3/4).
             */
            DataOutputStream at(int type, int col, int row) throws IOException {
                return atPx(type, col * 12 + 6, (row + 1) * 12);
            }

            DataOutputStream atPx(int type, int x, int y) throws IOException {
                out.writeByte(type);
                out.writeShort(scaled(x));
                out.writeShort(scaled(y + 1));
                count++;
                return out;
            }

            static int scaled(int v) {
                int s = (v * 4 + 2) / 3;
                while (s * 3 / 4 < v) s++;
                while (s * 3 / 4 > v) s--;
                return s;
            }

            /** Party member (type 0): mode, flags (1 faces left), health, max health, speed. */
            void creature(int col, int row, int mode, int flags) throws IOException {
                DataOutputStream d = at(0, col, row);
                d.writeByte(mode); d.writeByte(flags); d.writeByte(60); d.writeByte(60); d.writeByte(2);
            }

            /** Hero (type 8): kind, startFlag (0 walks), flags, health and the rest of its 13 bytes. */
            void hero(int col, int row, int kind, int start, int flags) throws IOException {
                DataOutputStream d = at(8, col, row);
                d.writeByte(kind); d.writeByte(start); d.writeByte(flags); d.writeByte(30);
                d.writeShort(1500); d.writeShort(800);       // attack and react delay, ms
                d.writeByte(2); d.writeByte(1); d.writeByte(2); // weight, min and max speed
                d.writeByte(0); d.writeByte(0);              // aggression, layer
            }

            /** Player (type 28): skipped byte, flags (1 faces left), animation, mode (1 walks). */
            void player(int col, int row, int flags, int mode) throws IOException {
                DataOutputStream d = at(28, col, row);
                d.writeByte(0); d.writeByte(flags); d.writeByte(0); d.writeByte(mode);
            }

            /** Monster (type 2): state (0 -> set 7, 2 -> 5, 3 -> 4), flags2. */
            void monster(int col, int row, int state, int flags2) throws IOException {
                DataOutputStream d = at(2, col, row);
                d.writeByte(state); d.writeByte(flags2);
            }

            /** A type with no extra bytes (1 box, 17 coin, 44 bomb, 10 target ...). */
            void item(int type, int col, int row) throws IOException {
                at(type, col, row);
            }

            /** A touch zone over the cells col0..col1, row0..row1 (type 21); returns its file index. */
            int zone(int col0, int row0, int col1, int row1, int subtype, int link, int linkId, int flags,
                    int speaker, int text, int value) throws IOException {
                return collectible(col0 * 12, row0 * 12, subtype, link, linkId, flags, speaker, text, value,
                        ((col1 - col0 + 1) * 12 << 8) | (row1 - row0 + 1) * 12);
            }

            /** A step of owner's sequence (linked, untouchable). */
            int step(int owner, int subtype, int speaker, int text, int value) throws IOException {
                return collectible(12, 12, subtype, owner, -1, 1 | (text >= 0 ? 4 : 0), speaker, text, value, 0);
            }

            /** A collectible that fires when the stage loads (linked, no owner). */
            int auto(int subtype, int speaker, int text, int value) throws IOException {
                return collectible(12, 12, subtype, -1, -1, 1 | (text >= 0 ? 4 : 0), speaker, text, value, 0);
            }

            /** A branch of a choice: yes (left soft key) or no. */
            int branch(int choice, boolean yes, int text) throws IOException {
                return collectible(12, 12, 0, choice, -1, 1 | (yes ? 2 : 0) | 4, 1, text, 0, 0);
            }

            /** The exit trigger: its message runs over cs_(progress + 1).png after the stage is won. */
            int exit(int speaker, int text) throws IOException {
                return collectible(12, 12, 9, -1, -1, 0, speaker, text, 0, 0);
            }

            /**
             * Collectible (type 21), the layout of Collectible's javadoc: s8 subtype, s8 link, s8
             * linkId, u8 flags, s8 speaker, s8 text, s16 value, s32 box.
             */
            int collectible(int x, int y, int subtype, int link, int linkId, int flags, int speaker, int text,
                    int value, int box) throws IOException {
                int index = count;
                DataOutputStream d = atPx(21, x, y);
                d.writeByte(subtype); d.writeByte(link); d.writeByte(linkId); d.writeByte(flags);
                d.writeByte(speaker); d.writeByte(text); d.writeShort(value); d.writeInt(box);
                return index;
            }

            /** Ladder (type 14): foot at the bottom of row, s16 height in pixels up to its top. */
            void ladder(int col, int row, int height) throws IOException {
                at(14, col, row).writeShort(height);
            }

            byte[] bytes() throws IOException {
                int h = rows.length, w = rows[0].length();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(0);              // ignored
                d.writeByte(1);               // header length: the tile set byte only
                d.writeByte(tileset);
                d.writeByte(w);
                d.writeByte(h);
                d.writeByte(rule);            // playerState: the win rule
                d.writeByte(progress);        // mapLevel: progress index, cs_<n + 1>.png
                d.writeByte(1);               // canScroll
                for (int r = 0; r < h; r++) {
                    for (int c = 0; c < w; c++) {
                        char ch = rows[r].charAt(c);
                        d.writeByte(ch == 'H' ? LADDER : ch == 'F' ? FLAG : ch == '-' ? LEDGE : SKY);
                    }
                }
                for (int r = 0; r < h; r++) {
                    for (int c = 0; c < w; c++) {
                        char ch = rows[r].charAt(c);
                        d.writeByte(ch == '#' ? GROUND : ch == '=' ? WALL : ch == '~' ? WATER : 0);
                    }
                }
                for (int r = 0; r < h; r++) {
                    for (int c = 0; c < w; c++) {
                        char ch = rows[r].charAt(c);
                        d.writeByte(ch == '#' || ch == '=' ? 1 : ch == '-' ? 2 : -1);
                    }
                }
                d.writeShort(count);
                d.write(sprites.toByteArray());
                d.close();
                return b.toByteArray();
            }
        }

        static void write() throws Exception {
            Stage[] stages = stages();
            for (int i = 0; i < stages.length; i++) {
                save("m" + i, stages[i].bytes());
            }
            System.out.println("m0..m" + (stages.length - 1) + " written");
        }

        /** A map w columns wide and 28 rows high: walls at both ends, ground from row 24 down. */
        static String[] ground(int w) {
            String[] rows = new String[28];
            for (int r = 0; r < rows.length; r++) {
                StringBuilder b = new StringBuilder();
                for (int c = 0; c < w; c++) {
                    b.append(c == 0 || c == w - 1 ? '=' : r >= 24 ? '#' : '.');
                }
                rows[r] = b.toString();
            }
            return rows;
        }

        static void put(String[] rows, int col, int row, String s) {
            rows[row] = rows[row].substring(0, col) + s + rows[row].substring(col + s.length());
        }

        /** A platform from col0 to col1 on row, with a ladder from the ground (row 24) up to it at ladderCol. */
        static void platform(String[] rows, int col0, int col1, int row, int ladderCol) {
            for (int c = col0; c <= col1; c++) {
                put(rows, c, row, c == ladderCol ? "-" : "#");
            }
            for (int r = row + 1; r < 24; r++) {
                put(rows, ladderCol, r, "H");
            }
        }

        static void flag(String[] rows, int col, int row) {
            put(rows, col, row - 1, "F");
            put(rows, col, row - 2, "F");
        }

        static Stage stage(int tileset, int rule, int progress, String[] rows) {
            return new Stage(tileset, rule, progress, rows);
        }

        static Stage[] stages() throws IOException {
            Stage[] s = new Stage[8];

            // Stage 0 (text slot 0): the tutorial. The engine opens with textLines[2] and the
            // walk hints, leaving only 4 and 6 open; zone 1 opens every key and shows the switch
            // hint (its amount makes the level preload the hint set 25). Win: the flag zone.
            String[] r = ground(40);
            platform(r, 24, 30, 20, 25);
            flag(r, 37, 24);
            s[0] = stage(0, 3, 0, r);
            s[0].creature(5, 23, 0, 0);
            s[0].creature(7, 23, 1, 0);
            s[0].item(1, 2, 23);                                          // box behind the party
            int z = s[0].zone(10, 18, 11, 23, 2, -1, -1, 4, 1, 3, 0);     // keys open, "switch"
            s[0].step(z, 5, -1, -1, 0x80);                                 // hint: *
            s[0].zone(20, 18, 21, 23, 0, -1, -1, 4, 1, 4, 0);             // "climb the ladder"
            s[0].ladder(25, 23, 48);
            s[0].zone(36, 14, 38, 23, 12, -1, -1, 0, -1, -1, 1);          // win

            // Stage 1 (text slot 0): coins, a monster, the flag on a platform reached by the
            // ladder.
            r = ground(44);
            platform(r, 30, 42, 20, 31);
            flag(r, 40, 20);
            s[1] = stage(0, 3, 0, r);
            s[1].creature(5, 23, 0, 0);
            s[1].creature(7, 23, 1, 0);
            s[1].auto(2, -1, -1, 0);                                       // every key open
            s[1].monster(2, 23, 0, 0);                                     // sleeping, behind the party
            for (int c = 10; c < 22; c += 3) {
                s[1].item(17, c, 23);
            }
            s[1].zone(12, 18, 13, 23, 0, -1, -1, 4, 1, 5, 0);             // "coins"
            s[1].zone(26, 18, 27, 23, 0, -1, -1, 4, 1, 4, 0);             // "ladder"
            s[1].ladder(31, 23, 48);
            s[1].zone(39, 14, 41, 19, 12, -1, -1, 0, -1, -1, 1);          // win, on the platform

            // Stage 2 (slot 1): two guards (type 8, standing) that Rex (mode 3) captures.
            // Win rule 0: every hero captured.
            r = ground(40);
            flag(r, 37, 24);
            s[2] = stage(1, 0, 1, r);
            s[2].creature(3, 23, 3, 0);
            s[2].creature(5, 23, 1, 0);
            s[2].auto(0, 1, 2, 0);                                        // "capture" message
            s[2].hero(18, 23, 0, 1, 0);                                    // facing away
            s[2].hero(30, 23, 1, 1, 0);                                    // kind 8 ignores the capture

            // Stage 3 (slot 2): collect the three arrows (type 10). Win rule 4. Gems for Mina's
            // shots, an idle guard (type 28) off the path, and a cutscene after the win.
            r = ground(40);
            platform(r, 30, 38, 20, 31);
            s[3] = stage(0, 4, 2, r);
            s[3].creature(5, 23, 2, 0);
            s[3].creature(7, 23, 0, 0);
            s[3].auto(0, 1, 2, 0);                                        // "collect the arrows"
            // Arrows are centred on their position, so they float 5 px up to sit on the floor.
            s[3].atPx(10, 12 * 12 + 6, 24 * 12 - 5);
            s[3].atPx(10, 22 * 12 + 6, 24 * 12 - 5);
            s[3].atPx(10, 35 * 12 + 6, 20 * 12 - 5);                         // on the platform
            s[3].item(45, 9, 23);
            s[3].item(45, 16, 23);
            s[3].ladder(31, 23, 48);
            s[3].player(2, 23, 0, 0);
            s[3].exit(1, 3);

            // Stage 4 (slot 3): a checkpoint, a healing item, a bomb and a monster off the path.
            r = ground(44);
            flag(r, 41, 24);
            s[4] = stage(1, 3, 3, r);
            s[4].creature(7, 23, 0, 0);
            s[4].creature(9, 23, 4, 0);
            s[4].monster(2, 23, 3, 0);
            s[4].item(44, 4, 23);                                          // bomb, behind the party
            s[4].zone(20, 18, 21, 23, 1, -1, -1, 8, -1, 2, 0);            // checkpoint, timed note
            s[4].item(15, 24, 23);
            s[4].zone(40, 14, 42, 23, 12, -1, -1, 0, -1, -1, 1);          // win

            // Stage 5 (slot 4): two parties. Zed (mode 5) waits as the other party; the first
            // party's zone swaps to him.
            r = ground(44);
            for (int row = 12; row < 24; row++) {
                put(r, 22, row, "=");                                      // the first party's wall
            }
            flag(r, 41, 24);
            s[5] = stage(0, 3, 4, r);
            s[5].creature(3, 23, 0, 0);
            s[5].creature(5, 23, 1, 0);
            s[5].creature(28, 23, 5, 1);
            s[5].zone(18, 18, 19, 23, 7, -1, -1, 4, 0, 2, 0);             // swap, "Zed's turn"
            s[5].zone(40, 14, 42, 23, 12, -1, -1, 0, -1, -1, 1);          // win

            // Stage 6 (slot 5): a sleeping monster Boo can wake, a ladder, a guard at the end.
            r = ground(44);
            platform(r, 14, 20, 20, 15);
            flag(r, 41, 24);
            s[6] = stage(1, 3, 5, r);
            s[6].creature(5, 23, 4, 0);
            s[6].creature(7, 23, 2, 0);
            s[6].creature(9, 23, 0, 0);
            s[6].auto(0, 5, 2, 0);                                        // "do not fall"
            s[6].monster(2, 23, 2, 0);
            s[6].ladder(15, 23, 48);
            s[6].item(17, 18, 19);                                         // a coin on the platform
            s[6].player(41, 23, 1, 0);
            s[6].zone(38, 14, 40, 23, 12, -1, -1, 0, -1, -1, 1);          // win

            // Stage 7 (slot 6): the timer (rule 5), and the choice that picks the ending.
            r = ground(44);
            flag(r, 41, 24);
            s[7] = stage(0, 5, 6, r);
            s[7].creature(3, 23, 0, 0);
            s[7].creature(5, 23, 1, 0);
            s[7].creature(7, 23, 3, 0);
            s[7].auto(15, 1, 2, 150);                                  // 150 s, "hurry"
            int c = s[7].zone(20, 18, 21, 23, 14, -1, -1, 0, 1, 3, 0);     // the question
            s[7].branch(c, true, 4);
            s[7].branch(c, false, 5);
            s[7].zone(40, 14, 42, 23, 12, -1, -1, 0, -1, -1, 1);          // win
            return s;
        }
    }
}
