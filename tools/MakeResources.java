import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files from the text descriptions in a source folder:
 * strings.txt (/ldf, /EN.lng), graphics.txt (/gt and placeholder PNGs), sounds.txt (/st and
 * silent MIDI files), menus.txt (/mt) and mi.txt (/mi). All tables are big-endian.
 * Run: java tools/MakeResources.java <srcdir> <outdir>
 */
public class MakeResources {
   static Path src, out;

   public static void main(String[] args) throws IOException {
      src = Path.of(args[0]);
      out = Path.of(args[1]);
      strings(); graphics(); sounds(); menus(); moreGames();
   }

   /** The lines of a description file without comments, split into words. */
   static List<String[]> read(String name) throws IOException {
      List<String[]> rows = new ArrayList<>();
      for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
         // A '#' anywhere starts a comment, so no word in these files can hold one.
         line = line.replaceAll("#.*", "").trim();
         if (!line.isEmpty()) rows.add(line.split("\\s+"));
      }
      return rows;
   }

   static int num(String s) { return Integer.decode(s); }

   static void write(String name, byte[] data) throws IOException {
      Files.createDirectories(out.resolve(name).getParent());
      Files.write(out.resolve(name), data);
   }

   /** /ldf selects language "EN"; /EN.lng: short, byte, short count, int, count x UTF. */
   static void strings() throws IOException {
      TreeMap<Integer, String> texts = new TreeMap<>();
      for (String line : Files.readAllLines(src.resolve("strings.txt"), StandardCharsets.UTF_8)) {
         if (line.isBlank() || line.startsWith("#")) continue;
         // Only the first space splits, so spaces inside the text stay. The id goes through
         // Integer.decode, so "0x1F" works as well as "31".
         String[] f = line.trim().split(" ", 2);
         texts.put(num(f[0]), f.length > 1 ? f[1].trim() : "");
      }
      write("ldf", new byte[] { 0, 1, 2, 'E', 'N' });
      Bytes b = new Bytes();
      // Ids need not be contiguous: every missing id up to the highest is written as an empty
      // string. An empty strings.txt makes lastKey() throw.
      int count = texts.lastKey() + 1;
      b.d.writeShort(0); b.d.writeByte(0); b.d.writeShort(count); b.d.writeInt(0);
      // writeUTF puts a two-byte length before modified UTF-8 and throws if one text encodes to
      // more than 65535 bytes.
      for (int i = 0; i < count; i++) b.d.writeUTF(texts.getOrDefault(i, ""));
      write("EN.lng", b.bytes());
   }

   /** /gt: "GT" 0x0501, chunks (id, length, body), end 0xFFFF; and the PNGs. */
   static void graphics() throws IOException {
      Bytes colors = new Bytes(), fonts = new Bytes(), images = new Bytes();
      TreeMap<Integer, String[]> sprites = new TreeMap<>();
      int nColors = 0, nFonts = 0;
      for (String[] f : read("graphics.txt")) {
         switch (f[0]) {
            case "color":   // index must follow on
               // Tables are positional, so indices must run 0, 1, 2 with no gaps.
               if (num(f[1]) != nColors++) throw new IOException("colour " + f[1] + " out of order");
               colors.d.writeInt(Integer.parseInt(f[2], 16));
               break;
            case "font":    // spec byte: style bits 0-2, size bits 3-4, face 0
               if (num(f[1]) != nFonts++) throw new IOException("font " + f[1] + " out of order");
               int style = f[2].equals("bold") ? 1 : 0;
               int size = f[3].equals("small") ? 8 : f[3].equals("large") ? 16 : 0;
               fonts.d.write(new byte[] { (byte) (style | size), 0, 0, 0, -1 }); // offsets 0, height measured
               break;
            case "sprite":
               sprites.put(num(f[1]), f);
               break;
            case "png":
               png(f[1], f[2], 1, 1, f[3]);
               break;
         }
      }
      int n = sprites.lastKey() + 1;
      for (int i = 0; i < n; i++) {
         String[] f = sprites.get(i);
         // A missing or "-" sprite takes one 0xFF byte and gets no PNG, which keeps later indices
         // in place.
         if (f == null || f[2].equals("-")) {
            images.d.writeByte(0xFF);   // empty entry
            continue;
         }
         String[] grid = f[2].split("x");
         int cols = num(grid[0]), rows = num(grid[1]);
         // Columns go in the high nibble and rows in the low one, so each must be 0 to 15. For
         // example, 3x2 gives 0x32.
         images.d.write(new byte[] { 0, 0, (byte) (cols << 4 | rows), (byte) num(f[4]) }); // plain, .png, grid, anchor
         images.d.writeInt(0);          // offsets x, y
         images.d.writeShort(1);        // group mask 1: loaded at start-up
         png(String.format("%03d.png", i), f[3], cols, rows, f[5]);
      }
      Bytes gt = new Bytes();
      gt.d.writeInt(0x47540501);        // "GT", version 5.1
      int[] ids = { 0x434F, 0x464E, 0x4954 }, counts = { nColors, nFonts, n };   // "CO", "FN", "IT"
      Bytes[] bodies = { colors, fonts, images };
      for (int c = 0; c < 3; c++) {
         byte[] body = bodies[c].bytes();
         // The length counts the two-byte count plus the body. writeShort keeps only the low 16
         // bits, so a body over 65533 bytes corrupts the chunk.
         gt.d.writeShort(ids[c]); gt.d.writeShort(2 + body.length); gt.d.writeShort(counts[c]); gt.d.write(body);
      }
      gt.d.writeShort(0xFFFF);
      write("gt", gt.bytes());
   }

   /** A blank PNG of cols x rows cells of "WxH", one colour (RRGGBB) or "clear". */
   static void png(String name, String cell, int cols, int rows, String color) throws IOException {
      String[] wh = cell.split("x");
      // The image covers the whole grid. For example, 4x1 cells of 16x16 make a 64x16 PNG.
      int w = cols * num(wh[0]), h = rows * num(wh[1]);
      boolean clear = color.equals("clear");   // a new ARGB image is fully transparent
      BufferedImage img = new BufferedImage(w, h, clear ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h && !clear; y++)
         for (int x = 0; x < w; x++) img.setRGB(x, y, Integer.parseInt(color, 16));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      write(name, png.toByteArray());
   }

   static final Map<String, Integer> SOUND_FLAGS = Map.of("preload", 1, "keep", 2, "loop", 8, "music", 16);

   /** /st: short count; per id flags, type, priority, group, next, int ms, volume, mapped. */
   static void sounds() throws IOException {
      TreeMap<Integer, String[]> sounds = new TreeMap<>();
      for (String[] f : read("sounds.txt")) sounds.put(num(f[1]), f);
      // Silent MIDI: format 0, one track, 96 ticks a beat; end of track after 8 beats (4 s), longer
      // than every table length, so the game stops it first (MicroEmulator closes a player at its end).
      byte[] silent = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte)0x86, 0, -1, 0x2F, 0 };
      Bytes b = new Bytes();
      int n = sounds.lastKey() + 1;
      b.d.writeShort(n);
      for (int i = 0; i < n; i++) {
         String[] f = sounds.get(i);
         if (f == null) { b.d.writeByte(0xFF); continue; }   // empty entry
         int flags = 0;
         // Flags combine with '+'. For example, "preload+loop" gives 1|8 = 9. An unknown word
         // makes get() return null, and unboxing it throws.
         for (String w : f[2].split("\\+")) flags |= SOUND_FLAGS.get(w);
         // flags, file type 1 (.mid, audio/midi), priority, group, follow-up
         b.d.write(new byte[] { (byte) flags, 1, (byte) num(f[3]), (byte) num(f[4]), (byte) num(f[5]) });
         b.d.writeInt(num(f[6]));       // duration ms
         b.d.write(new byte[] { (byte) num(f[7]), -1 });   // volume option; not mapped
         // Every sound gets the same silent file, named after its index.
         write(String.format("%02d.mid", i), silent);
      }
      write("st", b.bytes());
   }

   static final Map<String, int[]> ENTRY = Map.of(   // word -> {type, number of ints}
      "title", new int[] { 1, 1 }, "left", new int[] { 2, 3 }, "right", new int[] { 3, 3 },
      "button", new int[] { 101, 3 }, "tile", new int[] { 105, 3 }, "keys", new int[] { 107, 3 },
      "slider", new int[] { 108, 5 }, "space", new int[] { 109, 1 }, "text", new int[] { 110, 3 });

   /** /mt: byte state count; per state byte mode, byte entries; per entry byte 3+ints, byte type, ints. */
   static void menus() throws IOException {
      TreeMap<Integer, List<String[]>> states = new TreeMap<>();
      List<String[]> current = null;
      for (String[] f : read("menus.txt")) {
         // The state line itself becomes the first element of its list, hence the subList(1, …)
         // and size() - 1 below. A repeated state number replaces the earlier list.
         if (f[0].equals("state")) states.put(num(f[1]), current = new ArrayList<>());
         if (current == null) throw new IOException("entry before the first state");
         current.add(f);
      }
      Bytes b = new Bytes();
      int n = states.lastKey() + 1;
      // Only the low 8 bits are written, so more than 255 states would wrap.
      b.d.writeByte(n);
      for (int s = 0; s < n; s++) {
         List<String[]> st = states.get(s);
         if (st == null) {
            b.d.write(new byte[] { 1, 0 });   // unused: empty list
            continue;
         }
         // The state line's third word sets the mode, and anything but "dialog" gives 1.
         b.d.writeByte(st.get(0)[2].equals("dialog") ? 3 : 1);
         b.d.writeByte(st.size() - 1);
         for (String[] f : st.subList(1, st.size())) {
            int[] e = ENTRY.get(f[0]);
            if (e == null || f.length != 1 + e[1]) throw new IOException("bad menu entry: " + String.join(" ", f));
            // For example, a slider with 5 ints is written with length byte 8.
            b.d.writeByte(3 + e[1]);
            b.d.writeByte(e[0]);
            for (int i = 1; i <= e[1]; i++) b.d.writeInt(num(f[i]));
         }
      }
      write("mt", b.bytes());
   }

   /** /mi: the key=value lines of mi.txt, UTF-8, each ended by CR LF. */
   static void moreGames() throws IOException {
      StringBuilder sb = new StringBuilder();
      for (String line : Files.readAllLines(src.resolve("mi.txt"), StandardCharsets.UTF_8))
         if (line.contains("=") && !line.startsWith("#")) sb.append(line.trim()).append("\r\n");
      write("mi", sb.toString().getBytes(StandardCharsets.UTF_8));
   }

   /** A DataOutputStream into a byte buffer. */
   static class Bytes {
      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      final DataOutputStream d = new DataOutputStream(buf);
      byte[] bytes() { return buf.toByteArray(); }
   }
}
