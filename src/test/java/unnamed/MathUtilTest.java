/*
 * Checks the MathUtil helpers the game leans on: a numbered record store that is written through
 * openOutput, committed by closeStore and read through openInput; the wrap of a value into a
 * half-open range; the compass-style rotate, angleTo, sin, cos and distance; and the random
 * helpers. Slot 3 is the only record touched, and the store test leaves it deleted.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** The record-store, angle and random rules that options, records, saves and the battle rest on. */
public class MathUtilTest {
   /**
    * Runs once before any test, so the record store has a started phone behind it.
    */
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   @Test
   public void storeRoundTripOverwriteAndDelete() throws Exception {
      assertFalse(MathUtil.hasRecord(3));
      // An empty slot gives null from openInput, not an empty stream.
      assertNull(MathUtil.openInput(3));
      DataOutputStream out = MathUtil.openOutput(3);
      out.writeInt(1234);
      out.writeUTF("save");
      // closeStore commits the writes before the slot is checked and read back.
      MathUtil.closeStore();
      assertTrue(MathUtil.hasRecord(3));
      DataInputStream in = MathUtil.openInput(3);
      assertEquals(1234, in.readInt());
      assertEquals("save", in.readUTF());

      // A second write replaces the whole record: after the new int, read() gives -1 (end of
      // stream), so nothing of the old "save" text is left.
      MathUtil.openOutput(3).writeInt(99);
      MathUtil.closeStore();
      in = MathUtil.openInput(3);
      assertEquals(99, in.readInt());
      assertEquals(-1, in.read());

      MathUtil.deleteSlot(3);
      assertFalse(MathUtil.hasRecord(3));
      // Deleting a slot that is already gone is expected to pass without an exception.
      MathUtil.deleteSlot(3);
   }

   @Test
   public void wrapTurnsHeadingsIntoRange() {
      // The top of the range is excluded: -22 + 360 = 338, 360 becomes 0, 718 - 360 = 358, and 24
      // in [0, 24) becomes 0.
      assertEquals(338, MathUtil.wrap(-22, 0, 360));
      assertEquals(0, MathUtil.wrap(360, 0, 360));
      assertEquals(358, MathUtil.wrap(718, 0, 360));
      assertEquals(0, MathUtil.wrap(24, 0, 24));
   }

   @Test
   public void rotateAndAngleToAreCompassBearings() {
      // (0, -100) is bearing 0; rotate turns it clockwise by degrees, so 90 gives (100, 0), 180
      // gives (0, 100) and -90 gives (-100, 0).
      assertArrayEquals(new int[] {100, 0}, MathUtil.rotate(0, -100, 90));
      assertArrayEquals(new int[] {0, 100}, MathUtil.rotate(0, -100, 180));
      assertArrayEquals(new int[] {-100, 0}, MathUtil.rotate(0, -100, -90));
      // angleTo depends only on the direction of the second vector, so (1, 0) of length 1 still
      // reads as 90 against the reference (0, -5000).
      assertEquals(90, MathUtil.angleTo(0, -5000, 1, 0));
      assertEquals(180, MathUtil.angleTo(0, -5000, 0, 1));
      assertEquals(270, MathUtil.angleTo(0, -5000, -1, 0));
      // Every 7 degrees, angleTo must undo rotate to within 1 degree of rounding.
      for (int a = 0; a < 360; a += 7) {
         int[] v = MathUtil.rotate(0, -5000, a);
         assertEquals(a, MathUtil.angleTo(0, -5000, v[0], v[1]), 1);
      }
      // moveStep: cos is the rightward and sin the upward part of a heading.
      assertEquals(255, MathUtil.cos(90));
      // sin and cos are scaled to 255, so sin(90) is 0 and cos(-90) is -255.
      assertEquals(0, MathUtil.sin(90));
      assertEquals(255, MathUtil.sin(0));
      assertEquals(-255, MathUtil.cos(-90));
      // distance gives the squared length as a long, with no square root: 5000² + 12000² =
      // 169,000,000.
      assertEquals(25000000L + 144000000L, MathUtil.distance(5000, -12000));
   }

   @Test
   public void randomRanges() {
      // A bound of 0 gives 0 rather than an exception.
      assertEquals(0, MathUtil.random(0));
      boolean lo = false, hi = false;
      // With 2000 draws both 8 and 9 are all but sure to turn up, which shows randomInt includes
      // both bounds, while random(3) stays below its bound.
      for (int i = 0; i < 2000; ++i) {
         int r = MathUtil.randomInt(8, 9);
         assertTrue(r == 8 || r == 9);
         lo |= r == 8;
         hi |= r == 9;
         int n = MathUtil.random(3);
         assertTrue(n >= 0 && n < 3);
      }
      assertTrue(lo && hi);
   }
}
