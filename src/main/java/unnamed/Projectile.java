package unnamed;

public final class Projectile extends Hotspot {
   /**
    * The arg argument is ignored; the base class always receives 0.
    */
   public Projectile(int labelId, int command, int arg) {
      super(labelId, command, 0);
      this.idleEffect = 2;
      this.idleLabelColor = Gfx.getColor(5);
      this.idleBorderColor = Gfx.getColor(6);
      this.activeEffect = 1;
      this.activeLabelColor = Gfx.getColor(7);
      this.activeBorderColor = Gfx.getColor(8);
   }
}
