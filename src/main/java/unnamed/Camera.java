/*
 * Moves a view point toward a target cell on each update, covering a fifth of the remaining
 * distance per call, and derives the screen's top-left offset from it. setTarget, moveBy and
 * follow clamp the target so the viewport stays on the map, while jumpTo places view and target
 * directly without clamping. When followTarget is set, update first re-targets to that object's
 * cell. save and load exchange six ints in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera {
   public int viewX;
   public int viewY;
   private int targetX;
   private int targetY;
   public int offsetX;
   public int offsetY;
   private GameMap bounds;
   public GameObject followTarget;

   public Camera(int x, int y, GameMap bounds) {
      this.bounds = bounds;
      this.jumpTo(x, y);
   }

   public final void update() {
      if(this.followTarget != null) {
         int[] pos = this.followTarget.getCell();
         this.setTarget(pos[0], pos[1]);
      }

      if(this.targetX != this.viewX || this.targetY != this.viewY) {
         // Each call covers 20% of the remaining gap, truncated toward zero: going from 0 to 100
         // the steps are 20, then 16. Once the gap is under 5 the result rounds to 0, and the
         // branch below steps by one so the view still arrives.
         int dx = (this.targetX - this.viewX) * 20 / 100;
         int dy = (this.targetY - this.viewY) * 20 / 100;
         if(Math.abs(dx) == 0) {
            if(this.viewX > this.targetX) {
               --this.viewX;
            } else if(this.viewX < this.targetX) {
               ++this.viewX;
            }
         } else {
            this.viewX += dx;
         }

         if(Math.abs(dy) == 0) {
            if(this.viewY > this.targetY) {
               --this.viewY;
            } else if(this.viewY < this.targetY) {
               ++this.viewY;
            }
         } else {
            this.viewY += dy;
         }
      }

      // The offset is the top-left corner of the view, so a view centered at x 200 on a 240-wide
      // screen gives 80.
      this.offsetX = this.viewX - (Gfx.viewWidth >> 1);
      this.offsetY = this.viewY - (Gfx.viewHeight >> 1);
   }

   public final void jumpTo(int x, int y) {
      this.targetX = x;
      this.viewX = x;
      this.targetY = y;
      this.viewY = y;
   }

   public final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      this.clampToBounds();
   }

   public final void moveBy(int dx, int dy) {
      this.targetX += dx;
      this.targetY += dy;
      this.clampToBounds();
   }

   private void clampToBounds() {
      int halfW = Gfx.viewWidth >> 1;
      int halfH = Gfx.viewHeight >> 1;
      int mapWidth = this.bounds.width;
      int mapHeight = this.bounds.height;
      // If the map is narrower than the screen, max wins: halfW 120 and width 200 give min(t, 80)
      // and then 120.
      this.targetX = Math.max(halfW, Math.min(this.targetX, mapWidth - halfW));
      this.targetY = Math.max(halfH, Math.min(this.targetY, mapHeight - halfH));
   }

   public final void follow(GameObject target, boolean keepFollowing) {
      if(target != null) {
         // Object positions are divided by 100 to get the units the camera uses.
         this.setTarget(target.x / 100, target.y / 100);
         // With keepFollowing false the target is set only once, and any existing followTarget is
         // kept.
         if(keepFollowing) {
            this.followTarget = target;
            return;
         }
      } else {
         this.followTarget = null;
         return;
      }
   }

   /**
    * followTarget and bounds are not written, and load must read the fields in exactly this order.
    */
   public final void save(DataOutputStream out) throws IOException {
      out.writeInt(this.viewX);
      out.writeInt(this.viewY);
      out.writeInt(this.targetX);
      out.writeInt(this.targetY);
      out.writeInt(this.offsetX);
      out.writeInt(this.offsetY);
   }

   public final void load(DataInputStream in) throws IOException {
      this.viewX = in.readInt();
      this.viewY = in.readInt();
      this.targetX = in.readInt();
      this.targetY = in.readInt();
      this.offsetX = in.readInt();
      this.offsetY = in.readInt();
   }
}
