package unnamed;

public final class Projectile extends Hotspot {
   /**
    * The z argument is ignored; the base class always receives 0.
    */
   public Projectile(int x, int y, int z) {
      super(x, y, 0);
      this.idleFrame = 2;
      this.idleLabelColor = Gfx.getColor(5);
      this.idleBorderColor = Gfx.getColor(6);
      this.activeFrame = 1;
      this.activeLabelColor = Gfx.getColor(7);
      this.activeBorderColor = Gfx.getColor(8);
   }
}
