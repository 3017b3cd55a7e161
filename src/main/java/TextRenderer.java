/*
 * Draws text with bitmap fonts read from one resource stream. load fills static tables: shared
 * character sets, a fallback mapping with mark numbers, one TextRenderer record per font holding
 * metrics, a character map and packed glyph rectangles, and finally the sheet images. Callers pass
 * a style value whose low 5 bits pick the font and bits 5 to 7 pick which of that font's sheets to
 * draw from. drawText needs load to have run and the static graphics set by the caller, and it
 * shares its glyph lookup with measure, which also serves anchoring and wrapText.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private static String primaryChars;
    private static String upperChars;
    private static String lowerChars;
    private static String digitChars;
    private static String symbolChars;
    private static String fallbackChars;
    private static String fallbackMapped;
    private static byte[] styleMap;
    public static Graphics graphics;

    private static byte glyphCount;
    private static TextRenderer[] glyphs;
    private static Image[] sheets;

    /**
     * Per-font metrics, all read by load as signed bytes; sheetCount is one more than the stored
     * value.
     */
    private byte flags;
    private byte lineHeight;
    private byte advance;
    private byte spaceWidth;
    private byte baseline;
    private byte sheetBase;
    private byte sheetCount;

    /**
     * One packed rectangle and vertical offset per entry; entries past the end of charMap hold the
     * mark glyphs drawText places with a base glyph.
     */
    private int[] glyphRects;
    private byte[] glyphOffsets;
    /**
     * A character's position in this string is its index into glyphRects and glyphOffsets.
     */
    private String charMap;

    /**
     * The two style values that '~' toggles between, set by setColors.
     */
    private static int colorA = 0;
    private static int colorB = 0;

    /**
     * Shared scratch list for wrapText; results are copied out, but two wrapText calls must not
     * run at once.
     */
    private static Vector lineBuffer = new Vector();

    /**
     * Reads, in order, the font count, seven UTF strings, the style map, each font record and then
     * the sheet images; any read error is swallowed and leaves the tables as far as they got.
     */
    public static void load(boolean large) {
        try {
            DataInputStream dis = new DataInputStream(
                (GameEngine.instance).getClass()
                    .getResourceAsStream(large ? "/fg" : "/f"));

            glyphCount = dis.readByte();
            primaryChars = dis.readUTF();
            upperChars = dis.readUTF();
            lowerChars = dis.readUTF();
            digitChars = dis.readUTF();
            symbolChars = dis.readUTF();
            fallbackChars = dis.readUTF();
            fallbackMapped = dis.readUTF();

            // One mark number per fallback character, after an unsigned length byte.
            styleMap = new byte[dis.readUnsignedByte()];
            dis.readFully(styleMap);

            int n = 0;
            glyphs = new TextRenderer[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                glyphs[i] = new TextRenderer();
                TextRenderer fg = glyphs[i];
                // Record layout: flags, line height, advance, an unused byte, space width,
                // baseline, first sheet index and sheet count minus one.
                fg.flags = dis.readByte();
                fg.lineHeight = dis.readByte();
                fg.advance = dis.readByte();
                dis.readByte();
                fg.spaceWidth = dis.readByte();
                fg.baseline = dis.readByte();
                fg.sheetBase = dis.readByte();
                fg.sheetCount = (byte)(dis.readByte() + 1);
                // n totals every font's sheets, e.g. two fonts storing 0 and 2 give 1 + 3 = 4
                // sheet slots.
                n += fg.sheetCount;

                // The map is built by appending sets in a fixed order that must match the font's
                // glyph rectangles: bit 1 adds primaryChars, bit 2 upperChars, bit 4 lowerChars,
                // and bit 8 adds digitChars when bits 1 and 2 are set or symbolChars when only bit
                // 1 is.
                byte f = fg.flags;
                fg.charMap = new String();

                if ((f & 1) != 0) {
                    fg.charMap += primaryChars;
                }
                if ((f & 2) != 0) {
                    fg.charMap += upperChars;
                }
                if ((f & 4) != 0) {
                    fg.charMap += lowerChars;
                }
                if ((f & 8) != 0) {
                    if ((f & 1) != 0 && (f & 2) != 0) {
                        fg.charMap += digitChars;
                    } else if ((f & 1) != 0 && (f & 2) == 0) {
                        fg.charMap += symbolChars;
                    }
                }

                int rectCount = dis.readUnsignedByte();
                fg.glyphRects = new int[rectCount];
                fg.glyphOffsets = new byte[rectCount];
                for (int j = 0; j < fg.glyphRects.length; j++) {
                    fg.glyphRects[j] = dis.readInt();
                }
                dis.readFully(fg.glyphOffsets);
            }

            sheets = new Image[n];
            for (int i = 0; i < n; i++) {
                int mapped = 0;
                // Bit value 2 in the sheet flags means a count of variant images follows the PNG.
                byte topFlags = dis.readByte();
                int resBase = 0;
                if ((topFlags & 2) != 0) {
                    mapped = dis.readByte();
                }
                // The length is a signed short, so data over 32767 bytes gives a negative size and
                // the exception ends loading.
                byte[] pngData = new byte[dis.readShort()];
                dis.readFully(pngData);
                sheets[i] = Image.createImage(pngData, 0, pngData.length);
                // Further variants overwrite the PNG data from offset 41 onwards
                for (int k = 0; k < mapped; k++) {
                    // Each variant writes sz bytes into the same buffer from offset 41; bytes past
                    // that range keep the earlier image's data and the buffer keeps the first
                    // PNG's length.
                    int sz = dis.readUnsignedShort();
                    dis.readFully(pngData, 41, sz);
                    // ++i advances the outer loop, so each variant takes the next sheet slot. The
                    // sheet counts summed into n must include these variants.
                    sheets[++i] = Image.createImage(pngData, 0, pngData.length);
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws text at (x, y) and returns whether the style in effect at the end is colorB, which
     * lets a caller carry the '~' state to the next line; for example style 67 picks font 3 and
     * sheet sheetBase + 2.
     */
    public static boolean drawText(int highlight, String text, int x, int y, int anchor) {
        int hi = highlight & 31;
        int colorIdx = (highlight & 224) >> 5;
        int len = text.length();
        TextRenderer tr = glyphs[hi];
        Image lastImg = sheets[tr.sheetBase + colorIdx];

        // Fonts whose flags lack bit value 2 draw and measure the text in upper case.
        if ((tr.flags & 2) == 0) {
            text = text.toUpperCase();
        }
        // Anchoring measures with the starting font even if '~' switches fonts later in the
        // string; anchors without HCENTER, RIGHT, VCENTER or BOTTOM leave (x, y) as the top-left
        // corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measure(tr, text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(tr, text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= tr.lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= tr.lineHeight;
        }

        for (int k = 0; k < len; k++) {
            char ch;
            // '~' switches between the two configured fonts
            if ((ch = text.charAt(k)) == '~') {
                // A style equal to colorA switches to colorB; any other style, including one
                // matching neither, switches to colorA.
                highlight = (highlight == colorA) ? colorB : colorA;
                hi = highlight & 31;
                colorIdx = (highlight & 224) >> 5;
                tr = glyphs[hi];
                lastImg = sheets[tr.sheetBase + colorIdx];
                continue;
            }
            if (ch == ' ') {
                x += tr.spaceWidth;
                continue;
            }

            int superScript = 0;
            // A nonzero mark number adds a mark glyph: 'i' starts with 10, and fallback characters
            // take theirs from styleMap.
            if (ch == 'i') {
                superScript = 10;
            }

            int charIdx;
            // A character missing from the font is replaced by its fallbackMapped partner; if that
            // is missing too, the character is skipped and x does not move.
            if ((charIdx = tr.charMap.indexOf(ch)) < 0) {
                if ((charIdx = fallbackChars.indexOf(ch)) >= 0) {
                    superScript = styleMap[charIdx];
                    ch = fallbackMapped.charAt(charIdx);
                    charIdx = tr.charMap.indexOf(ch);
                }
            }
            if (charIdx < 0) {
                continue;
            }

            // Packed rectangle: x, y, width, height one byte each
            int rect = tr.glyphRects[charIdx];
            int rx = (rect & -1 << 24) >>> 24;
            int ry = (rect >> 16) & 255;
            int rw = (rect >> 8) & 255;
            int rh = rect & 255;

            byte yOff = tr.glyphOffsets[charIdx];
            graphics.drawRegion(lastImg, rx, ry, rw, rh, 0, x, y + yOff, 20);
            int glyphW = rw;

            // Mark numbers map to glyphs after the character map: 1 and 2 both give mark 0 shifted
            // 2 px right, 3 gives mark 1 and 10 gives mark 8.
            if (superScript > 0) {
                if (superScript >= 2) {
                    superScript--;
                }
                superScript--;
                charIdx = tr.charMap.length() + superScript;
                rect = tr.glyphRects[charIdx];
                rx = (rect & -1 << 24) >>> 24;
                ry = (rect >> 16) & 255;
                rw = (rect >> 8) & 255;
                rh = rect & 255;
                // The mark is centred over the base glyph with its bottom edge, anchor
                // BOTTOM|LEFT, at the glyph top plus its offset and the font baseline.
                int miniX = x + ((glyphW - rw) >> 1);
                int miniY = y + yOff + tr.baseline;
                if (superScript == 0) {
                    miniX += 2;
                }
                graphics.drawRegion(lastImg, rx, ry, rw, rh, 0, miniX, miniY, 36);
            }

            // Only the base glyph's width and the font advance move x; marks add no width.
            x += glyphW + tr.advance;
        }

        if (highlight == colorB) {
            return true;
        }
        return false;
    }

    public static int getLineHeight(int highlight) {
        return glyphs[highlight & 31].lineHeight;
    }

    public static int getTextWidth(int highlight, String text) {
        return measure(glyphs[highlight & 31], text);
    }

    /**
     * Sums glyph width plus advance for each drawable character, so the total includes a trailing
     * advance; '~' and unknown characters add nothing, and no case conversion is done here, while
     * drawText converts before calling it.
     */
    private static int measure(TextRenderer tr, String text) {
        int len = text.length();
        int w = 0;
        for (int k = 0; k < len; k++) {
            char ch;
            int cc;
            if ((ch = text.charAt(k)) == '~') {
                continue;
            } else if (ch == ' ') {
                w += tr.spaceWidth;
                continue;
            }
            if ((cc = tr.charMap.indexOf(ch)) < 0) {
                if ((cc = fallbackChars.indexOf(ch)) >= 0) {
                    ch = fallbackMapped.charAt(cc);
                    cc = tr.charMap.indexOf(ch);
                }
            }
            if (cc < 0) {
                continue;
            }
            w += ((tr.glyphRects[cc] >> 8) & 255) + tr.advance;
        }
        return w;
    }

    /**
     * drawInfoPanel sets 0 and GameEngine.highlightFont here before drawing its lines.
     */
    public static void setColors(int normal, int locked) {
        colorA = normal;
        colorB = locked;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at '|' and at the last space before
     * the overflow; text that fits whole is returned as one line unchanged, '|' characters
     * included.
     */
    public static String[] wrapText(String text, int maxWidth, int highlight) {
        lineBuffer.removeAllElements();
        if (getTextWidth(highlight, text) > maxWidth) {
            int lineStart = 0;
            int scanIdx = 0;
            int wordBreak = 0;
            int col = 0;

            // '|' forces a line break
            while (lineStart <= scanIdx) {
                // Past the end, ch acts as '|' so the last line is flushed by the same branch.
                char ch = '|';
                if (scanIdx < text.length()) {
                    ch = text.charAt(scanIdx);
                }
                if (scanIdx >= text.length() || ch == '|') {
                    lineBuffer.addElement(text.substring(lineStart, scanIdx));
                    if (scanIdx >= text.length()) {
                        break;
                    }
                    scanIdx++;
                    lineStart = scanIdx;
                    wordBreak = scanIdx;
                } else if (getTextWidth(highlight, text.substring(lineStart, scanIdx)) > maxWidth) {
                    // With no space since the line started, the line ends before the character
                    // that made it too wide, and no character is skipped.
                    if (wordBreak == lineStart) {
                        wordBreak = Math.max(scanIdx - 1, lineStart + 1);
                    }
                    // Example: with 10 px letters, 4 px spaces and maxWidth 40, "abc defg"
                    // overflows when "abc d" reaches 44 px, so "abc" is emitted, the space at
                    // wordBreak is skipped and "defg" starts the next line.
                    lineBuffer.addElement(text.substring(lineStart, wordBreak));
                    if (text.charAt(wordBreak) == ' ') {
                        wordBreak++;
                    }
                    lineStart = wordBreak;
                    scanIdx = wordBreak;
                } else if (ch == ' ') {
                    // Remembers the latest space as the break point for the current line.
                    wordBreak = scanIdx;
                    scanIdx++;
                } else {
                    scanIdx++;
                }
            }

            String[] result = new String[lineBuffer.size()];
            lineBuffer.copyInto(result);
            return result;
        }
        return new String[]{text};
    }
}
