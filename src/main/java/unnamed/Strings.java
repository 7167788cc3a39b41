/*
 * Provides localized text and text layout. load reads the /ldf resource for a language id and
 * name, then readTable fills the active table from "/<name>.lng". get decodes an int ID: category
 * 1 reads runtime strings stored by intern in a slot vector, any other category indexes the loaded
 * table. wrapText breaks text into lines for a font width, honouring explicit breaks, backslash
 * escapes and '|' soft hyphens, and clean removes those markers for display.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Strings {

    /** Characters that allow line breaks (spaces/separators) */
    private static char[] spaceChars = { ' ', ' ', '\t' };

    /** Characters after which a line may break */
    private static char[] punctChars = { '-', '.', ',', '/' };

    /** The active language code loaded from the /ldf resource */
    private static String language;

    /** Loaded string tables; index 0 is the active language */
    private static String[][] tables = null;

    /** Numeric language id from the /ldf resource (0 = no table is loaded) */
    private static byte langId;

    /** Slots holding interned strings for category 1 IDs; null marks a free slot */
    private static Vector slots = new Vector();

    /** Looks up a string by ID. Category 1 IDs refer to interned slots; bit 23 frees the slot on read. */
    public static String get(int stringId) {
        // The low 16 bits are the index and bits 16 to 22 the category. E.g. 0x810002 is category
        // 1, slot 2, with bit 23 set, so that slot is returned and then freed.
        int index = stringId & 0xFFFF;
        int category = (stringId & 0x7F0000) >> 16;

        if (category == 1) {
            if (index < 0 || index >= slots.size()) {
                // A category 1 slot index out of range yields the literal text "null", as does an
                // empty table entry below.
                return "null";
            }
            String result = (String)slots.elementAt(index);
            if ((stringId & 0x800000) != 0) {
                index = (stringId & 0xFFFF);
                category = (stringId & 0x7F0000) >> 16;
                if (category == 1 && index >= 0 && index < slots.size()) {
                    slots.setElementAt(null, index);
                }
            }
            return result;
        }

        // For other categories, no loaded tables gives null, while a missing active table or an
        // out-of-range index gives an empty string.
        if (tables != null) {
            if (tables[0] == null) {
                return "";
            }
            if (index < 0 || index >= tables[0].length) {
                return "";
            }
            String str = tables[0][index];
            if (str == null) {
                return "null";
            }
            return str;
        }
        return null;
    }

    /** Removes '|' hyphenation markers and turns escaped "\\|" into a plain '|'. */
    public static String clean(String src) {
        // Text without '|' is returned as the same object.
        if (src.indexOf('|') == -1) {
            return src;
        }
        StringBuffer buf = new StringBuffer(src);
        // Walking from the end keeps the positions still to be visited unchanged when a character
        // is deleted. E.g. "ab\\|c|d" becomes "ab|cd".
        int i = buf.length();
        while (--i >= 0) {
            switch (buf.charAt(i)) {
                case 124: // '|'
                    if (i > 0 && buf.charAt(i - 1) == '\\') {
                        // For an escaped marker the backslash is deleted and the '|' kept, and i
                        // steps past it.
                        buf = buf.deleteCharAt(--i);
                    } else {
                        buf = buf.deleteCharAt(i);
                    }
                    break;
            }
        }
        return buf.toString();
    }

    /** Loads the /ldf resource to detect language, then loads the core string table. */
    public static void load() {
        DataInputStream din = null;
        try {
            din = new DataInputStream(MathUtil.openResource("/ldf"));
            // The first byte is skipped and the second is the language id; only ids 1 and 2 carry
            // a length byte followed by the name bytes.
            din.readByte();
            langId = din.readByte();
            switch (langId) {
                case 1:
                case 2:
                    byte[] nameBuf = new byte[din.read()];
                    din.read(nameBuf);
                    language = new String(nameBuf);
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a missing resource, falls back to the name "EN".
            language = "EN";
        } finally {
            // If the resource never opened, din is null and the close failure is swallowed.
            try { din.close(); } catch (Exception ignored) {}
        }

        // With id 0 no table loads, tables stays null, and get then returns null for every
        // non-category-1 ID.
        if (langId == 0) {
            return;
        }
        tables = new String[1][];
        // E.g. the name "EN" gives the path "/EN.lng".
        String resPath = (new StringBuffer()).append("/").append(language).append(".lng").toString();
        tables[0] = readTable(resPath);
    }

    /** Reads a length-prefixed UTF string table from the resource at the given path. */
    private static String[] readTable(String resPath) {
        String[] entries = null;
        DataInputStream din = null;
        try {
            din = new DataInputStream(MathUtil.openResource(resPath));
            // Header: a short and a byte skipped, a short entry count, then an int skipped.
            din.readShort();
            din.readByte();
            short count = din.readShort();
            din.readInt();
            entries = new String[count];
            for (short i = 0; i < count; i++) {
                // Carriage returns become newlines, which wrapText treats as hard line breaks.
                entries[i] = din.readUTF().replace('\r', '\n');
            }
        } catch (Exception ex) {
        } finally {
            try {
                din.close();
            } catch (Exception ignored) {}
        }
        // On a read failure this returns null, or the array with entries after the failing one
        // left null.
        return entries;
    }

    /** Word-wraps the given text into lines that fit within 'maxWidth' pixels using 'font'. */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        // Text goes character by character into currentWord, which moves onto currentLine at
        // spaces, punctuation and fitting soft hyphens. E.g. with every character 6 pixels wide
        // and maxWidth 30, "ab cd ef" gives "ab cd" and "ef": the space after "cd" would reach 36,
        // so it ends the line and is dropped.
        int lineWidth = 0, wordWidth = 0, charWidth = 0;
        boolean escape = false, isSpace = false, isPunct = false, canBreak = false;

        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        StringBuffer currentLine = new StringBuffer();
        StringBuffer currentWord = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {
            // An escaped character skips the special cases and the space and punctuation checks,
            // so it joins the current word as plain text.
            if (escape) {
                escape = false;
            } else {
                switch (chars[i]) {
                    case '\n': // explicit line break
                        currentLine = currentLine.append(currentWord);
                        lines.addElement(currentLine.toString());
                        currentLine = currentLine.delete(0, currentLine.length());
                        currentWord = currentWord.delete(0, currentWord.length());
                        lineWidth = 0;
                        wordWidth = 0;
                        isSpace = false;
                        isPunct = false;
                        canBreak = false;
                        continue;

                    case '\\': // backslash → next char is literal
                        escape = true;
                        continue;

                    case '|': // soft hyphenation point
                        // Room for a '-' is kept so the line can later end with a hyphen at this
                        // point.
                        charWidth = font.charWidth('-');
                        if (currentWord.length() > 0) {
                            // If the word fits with that room, it goes onto the line and canBreak
                            // marks the spot as a legal hyphen break.
                            if (lineWidth + wordWidth + charWidth <= maxWidth) {
                                currentLine = currentLine.append(currentWord);
                                lineWidth += wordWidth;
                                currentWord = currentWord.delete(0, currentWord.length());
                                wordWidth = 0;
                                canBreak = true;
                            } else if (canBreak) {
                                currentLine = currentLine.append('-');
                                lines.addElement(currentLine.toString());
                                currentLine.delete(0, currentLine.length());
                                lineWidth = 0;
                                canBreak = false;
                                i--;
                                continue; // re-process same char
                            }
                        }
                        continue; // skip the '|' itself

                    default:
                        int j = 0;
                        while (j < spaceChars.length) {
                            if (chars[i] == spaceChars[j]) {
                                isSpace = true;
                                break;
                            }
                            j++;
                        }
                        for (j = 0; j < punctChars.length; j++) {
                            if (chars[i] == punctChars[j]) {
                                isPunct = true;
                                break;
                            }
                        }
                        break;
                }
            }

            // Check if the current word would overflow the current line
            charWidth = font.charWidth(chars[i]);
            // The character would overflow the line, and one of four outcomes applies in order.
            if (lineWidth + wordWidth + charWidth > maxWidth) {
                // An overflowing space ends the line and is itself discarded.
                if (isSpace) {
                    currentLine = currentLine.append(currentWord);
                    lines.addElement(currentLine.toString());
                    currentLine.delete(0, currentLine.length());
                    currentWord.delete(0, currentWord.length());
                    wordWidth = lineWidth = 0;
                    isSpace = false;
                    isPunct = false;
                    canBreak = false;
                    continue;
                } else if (canBreak && !(isPunct && currentWord.length() <= 0)) {
                    currentLine = currentLine.append('-');
                    lines.addElement(currentLine.toString());
                    currentLine.delete(0, currentLine.length());
                    lineWidth = 0;
                    canBreak = false;
                    i--;
                    continue; // re-process same char
                } else if (wordWidth + charWidth <= maxWidth) {
                    lines.addElement(currentLine.toString());
                    currentLine.delete(0, currentLine.length());
                    lineWidth = 0;
                } else {
                    // Flush partial line and partial word
                    if (currentLine.length() > 0) {
                        lines.addElement(currentLine.toString());
                        currentLine.delete(0, currentLine.length());
                        lineWidth = 0;
                    }
                    if (currentWord.length() > 0) {
                        currentLine = currentLine.append(currentWord);
                        lines.addElement(currentLine.toString());
                        currentLine.delete(0, currentLine.length());
                        currentWord.delete(0, currentWord.length());
                        lineWidth = wordWidth = 0;
                    }
                }
            }

            // Append character to the current word
            currentWord = currentWord.append(chars[i]);
            wordWidth += font.charWidth(chars[i]);

            // Flush word onto line at punctuation or space boundaries
            if (isPunct || isSpace) {
                // Spaces and punctuation stay at the end of their word when it moves onto the
                // line.
                currentLine = currentLine.append(currentWord);
                lineWidth += wordWidth;
                currentWord.delete(0, currentWord.length());
                wordWidth = 0;
                isSpace = false;
                isPunct = false;
                canBreak = false;
            }
        }

        // Whatever remains becomes the last line; empty text yields an empty array.
        if (currentLine.length() + currentWord.length() > 0) {
            lines.addElement(currentLine.append(currentWord).toString());
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Stores 'text' in the first free slot and returns its category 1 ID, read-once (bit 23) if 'isVolatile'. */
    public static int intern(String text, boolean isVolatile) {
        // The first null slot is reused before the vector grows. The ID is bit 23 for read-once,
        // category 1 in bits 16 to 22, and the slot index, e.g. a non-volatile string in slot 1
        // gets 0x10001.
        int size = slots.size();
        for (int i = 0; i < size; i++) {
            if (slots.elementAt(i) == null) {
                slots.setElementAt(text, i);
                return (isVolatile ? 0x800000 : 0) | (1 << 16) | i;
            }
        }
        slots.addElement(text);
        return (isVolatile ? 0x800000 : 0) | (1 << 16) | size;
    }
}
