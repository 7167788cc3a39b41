package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: resources, record stores, the JAD, random numbers and angles. Angles are compass
 * degrees: 0 points up, they run clockwise, and screen y grows downward.
 */
public final class MathUtil {
   // Store id n is the record store STORE + n; its data is record 1. 0 options, 1 scores,
   // 2 and 3 the saved games.
   private static final String STORE = "HG";
   /**
    * Only one buffered write exists at a time, so calling openOutput again before closeStore
    * discards the earlier bytes.
    */
   private static int pendingId;
   private static ByteArrayOutputStream pending;
   private static final Random rnd = new Random();
   // 255 * sin of 0..90 degrees.
   private static final int[] SIN = new int[91];
   // atan(i/16) in tenths of a degree.
   private static final int[] ATAN = {0, 36, 71, 106, 140, 174, 206, 236, 266, 294, 320, 345, 369, 391, 412, 432, 450};
   // The direction index computed by the last frameForAngle call.
   public static int lastDirection;

   static {
      for (int i = 0; i <= 90; ++i) {
         // Adding 0.5 before floor rounds to the nearest integer, e.g. 45 degrees gives 180.31,
         // stored as 180.
         SIN[i] = (int)Math.floor(Math.sin(i * Math.PI / 180) * 255 + 0.5);
      }
   }

   // Null when the resource is missing.
   public static InputStream openResource(String name) {
      return MathUtil.class.getResourceAsStream(name);
   }

   // True when the store exists and holds a record. Never throws.
   public static boolean hasRecord(int id) {
      try {
         RecordStore rs = RecordStore.openRecordStore(STORE + id, false);
         int count = rs.getNumRecords();
         rs.closeRecordStore();
         return count > 0;
      } catch (Exception ex) {
         return false;
      }
   }

   // The stored record as a stream, or null on any failure.
   public static DataInputStream openInput(int id) {
      try {
         RecordStore rs = RecordStore.openRecordStore(STORE + id, false);
         byte[] data = rs.getRecord(1);
         rs.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception ex) {
         return null;
      }
   }

   // The written bytes are kept in memory until closeStore writes them to store id.
   public static DataOutputStream openOutput(int id) {
      pendingId = id;
      pending = new ByteArrayOutputStream();
      return new DataOutputStream(pending);
   }

   /**
    * Requires a prior openOutput. Record 1 is overwritten when the store already has records and
    * added otherwise, and the store is closed even if the write throws.
    */
   public static void closeStore() throws Exception {
      byte[] data = pending.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE + pendingId, true);
      try {
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
      } finally {
         rs.closeRecordStore();
      }
   }

   // Deletes store id; a missing store is ignored.
   public static void deleteSlot(int id) {
      try {
         RecordStore.deleteRecordStore(STORE + id);
      } catch (Exception ex) {
      }
   }

   // The JAD or manifest value of key; null for a null key.
   public static String resolveKey(String key) {
      return key == null ? null : HG.instance.getAppProperty(key);
   }

   // 0..n-1, and 0 when n <= 0.
   public static int random(int n) {
      return n <= 0 ? 0 : rnd.nextInt(n);
   }

   // lo..hi, both included.
   public static int randomInt(int lo, int hi) {
      // When hi < lo, random gets a bound of 0 or less and returns 0, so the result is lo.
      return lo + random(hi - lo + 1);
   }

   // Wraps v into min..max-1 (for example 360 becomes 0 and -22 becomes 338).
   public static int wrap(int v, int min, int max) {
      int range = max - min;
      // Java's % keeps the sign of the dividend (-22 % 360 is -22), so range is added and the
      // modulo taken again.
      return ((v - min) % range + range) % range + min;
   }

   public static int normalizeAngle(int angle) {
      return wrap(angle, 0, 360);
   }

   // 255 * the standard sine, any angle.
   private static int sine(int angle) {
      angle = wrap(angle, 0, 360);
      if (angle <= 90) {
         return SIN[angle];
      } else if (angle <= 180) {
         return SIN[180 - angle];
      } else if (angle <= 270) {
         return -SIN[angle - 180];
      }
      return -SIN[360 - angle];
   }

   // Turns (x,y) clockwise on screen by angle, so rotate(0,-r,a) is the heading vector of a.
   public static int[] rotate(int x, int y, int angle) {
      long c = sine(90 - angle), s = sine(angle);
      // rotate(0, -6000, 0) gives c = 255 and s = 0, so the result is (0, -6000). Dividing by 255
      // truncates toward zero.
      return new int[] {(int)((x * c - y * s) / 255), (int)((x * s + y * c) / 255)};
   }

   // The components of heading angle, scaled by 255: sin is the upward part (0 gives 255) and cos
   // the rightward part (90 gives 255), as GameObject.moveStep uses them.
   public static int sin(int angle) {
      return sine(90 - angle);
   }

   public static int cos(int angle) {
      return sine(angle);
   }

   // atan(n/d) in tenths of a degree, for 0 <= n <= d, d > 0; the table is interpolated.
   private static int atan10(long n, long d) {
      // t is n/d in 1024ths and i is one of 16 table segments, with t & 63 the position inside it.
      // n = 1, d = 2 gives t = 512 and i = 8, which is 266 (26.6 degrees).
      int t = (int)((n << 10) / d), i = t >> 6;
      return i >= 16 ? 450 : ATAN[i] + ((ATAN[i + 1] - ATAN[i]) * (t & 63) >> 6);
   }

   // Compass bearing of (x,y) in tenths of a degree; (0,0) gives 0.
   private static int bearing10(int x, int y) {
      long ax = Math.abs((long)x), ay = Math.abs((long)y);
      if (ax == 0 && ay == 0) {
         return 0;
      }
      // Below 45 degrees from the vertical, the table is read directly; otherwise the angle is
      // taken from the horizontal and subtracted from 90 degrees.
      int a = ax <= ay ? atan10(ax, ay) : 900 - atan10(ay, ax);
      if (y > 0) {
         a = 1800 - a;
      }
      return x < 0 ? 3600 - a : a;
   }

   // Clockwise angle 0..359 from (refX,refY) to (dx,dy), the inverse of rotate.
   public static int angleTo(int refX, int refY, int dx, int dy) {
      // Adding 3600 keeps the difference positive, and the extra 5 rounds the tenths to the
      // nearest degree before dividing by 10.
      return wrap((bearing10(dx, dy) - bearing10(refX, refY) + 3605) / 10, 0, 360);
   }

   // Squared length; distances are compared squared.
   public static long distance(long dx, long dy) {
      return dx * dx + dy * dy;
   }

   // The packed frame of sprite spriteId that faces angle (frame 0 up, then clockwise); the
   // direction index is left in lastDirection.
   public static int frameForAngle(int angle, int spriteId) {
      int cols = Gfx.getSpriteField(spriteId, 2), n = cols * Gfx.getSpriteField(spriteId, 3);
      // The +180 rounds to the nearest direction. With 8 directions, 22 degrees gives 0 and 23
      // gives 1; % n folds 338..359 back to 0.
      lastDirection = (wrap(angle, 0, 360) * n + 180) / 360 % n;
      return Gfx.packFrame(lastDirection % cols, lastDirection / cols);
   }
}
