/*
 * Abstract icon attached to a CombatUnit. createRandom picks one of four subclasses from a pool of
 * type ids, and attachTo adds the icon to the owner team's indicators list, which detach undoes
 * once tickLifetime counts lifetime down to zero. Across render calls the icon waits, then eases
 * from the unit's screen position toward a slot beside its team's side. save writes the shared
 * fields, while load expects a type id ahead of them and maps ids 0 to 3 to the same subclasses as
 * createRandom.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Indicator {
   private static Vector typeIds = new Vector(4);
   protected CombatUnit owner;
   protected int lifetime;
   private int drawX;
   private int drawY;
   /**
    * Phase 1 waits while phaseTimer counts down by 30 per render, phase 2 moves toward the slot,
    * and phase 3 rests there.
    */
   private int phase = 1;
   private int phaseTimer = 250;

   public static final void resetTypes() {
      // createRandom reads this pool with elementAt, which throws on an empty Vector, so this
      // refill must run first.
      typeIds.removeAllElements();

      for(int i = 0; i < 4; ++i) {
         typeIds.addElement(new Integer(i));
      }

   }

   public static final Indicator createRandom(CombatUnit unit) {
      Indicator result = null;
      int index = MathUtil.random(typeIds.size());
      switch(((Integer)typeIds.elementAt(index)).intValue()) {
      case 0:
         result = new TimerAction();
         break;
      case 1:
         // A team with 5 or more units draws again instead of getting a CannonAction, and each
         // retry is a fresh random pick.
         if(unit.team.units.size() >= 5) {
            return createRandom(unit);
         }

         result = new CannonAction();
         break;
      case 2:
         result = new ScrollAction();
         break;
      case 3:
         result = new PlayfieldScene();
      }

      if(result != null) {
         result.attachTo(unit);
      }

      return result;
   }

   public static void initAssets() {
      Gfx.requestImage(41, true);
      Gfx.requestImage(42, true);
   }

   protected void attachTo(CombatUnit unit) {
      this.owner = unit;
      // The starting position is the unit's screen position: x 5000 with a camera offset of 20
      // gives drawX 30.
      this.drawX = unit.x / 100 - GameState.currentScene.level.camera.offsetX;
      this.drawY = unit.y / 100 - GameState.currentScene.level.camera.offsetY;
      Army team = unit.team;
      // The indicator is registered in the owner team's indicators list; detach removes it again.
      team.indicators.addElement(this);
   }

   protected void detach() {
      Army team = this.owner.team;
      team.indicators.removeElement(this);
   }

   public final void tickLifetime() {
      this.lifetime -= 30;
      if(this.lifetime <= 0) {
         this.detach();
      }

   }

   public final int render(Graphics g, int slotX, int slotY) {
      int frame = this.getIconFrame();
      Army team;
      int targetX;
      if((team = this.owner.team) == GameState.currentScene.leftSide) {
         // The left-side team's slot lies left of slotX; any other team's slot lies right of it,
         // past the width of sprite 36.
         targetX = slotX - (2 + (Gfx.getSpriteWidth(41) >> 1));
      } else {
         targetX = slotX + (Gfx.getSpriteWidth(36) + 2 + (Gfx.getSpriteWidth(41) >> 1));
      }

      int y = slotY + (Gfx.getSpriteHeight(41) >> 1);
      // Drawing happens before the move, so a position change shows on the next call.
      Gfx.drawFrame(g, this.drawX, this.drawY, 41 + this.owner.team.side, frame);
      switch(this.phase) {
      case 1:
         this.phaseTimer -= 30;
         if(this.phaseTimer <= 0) {
            this.phase = 2;
         }
         break;
      case 2:
         if(targetX == this.drawX && y == this.drawY) {
            this.phase = 3;
            break;
         }

         // Each step is a fifth of the remaining gap with a floor of 1 and never passes the slot:
         // a gap of 50 moves 10, and a gap of 3 moves 1.
         int dx = Math.max(1, Math.abs(targetX - this.drawX) * 20 / 100);
         int dy = Math.max(1, Math.abs(y - this.drawY) * 20 / 100);
         if(targetX > this.drawX) {
            this.drawX += dx;
         } else if(targetX < this.drawX) {
            this.drawX -= dx;
         }

         if(y > this.drawY) {
            this.drawY += dy;
            break;
         }

         if(y < this.drawY) {
            this.drawY -= dy;
         }
         break;
      case 3:
         // If the slot has moved away, motion resumes; this case then falls through to default,
         // which does nothing.
         if(this.drawX != targetX || this.drawY != y) {
            this.phase = 2;
         }
      default:
         break;
      }

      // The width of sprite 41 is returned in every phase.
      return Gfx.getSpriteWidth(41);
   }

   protected abstract int getIconFrame();

   public void save(DataOutputStream out) throws IOException {
      out.writeInt(this.owner.uid);
      out.writeInt(this.lifetime);
      out.writeInt(this.drawX);
      out.writeInt(this.drawY);
      out.writeInt(this.phase);
      out.writeInt(this.phaseTimer);
   }

   public static Indicator load(DataInputStream in) throws IOException {
      int type = in.readInt();
      Indicator result = null;
      switch(type) {
      case 0:
         result = new TimerAction();
         break;
      case 1:
         result = new CannonAction();
         break;
      case 2:
         result = new ScrollAction();
         break;
      case 3:
         result = new PlayfieldScene();
      }

      if(result != null) {
         DataInputStream source = in;
         Indicator loaded = result;
         // Unlike createRandom, load does not call attachTo, so the indicator is not added to the
         // team's list here. An unknown type id returns null without reading further.
         result.owner = GameState.currentScene.findUnitById(source.readInt());
         loaded.lifetime = source.readInt();
         loaded.drawX = source.readInt();
         loaded.drawY = source.readInt();
         loaded.phase = source.readInt();
         loaded.phaseTimer = source.readInt();
      }

      return result;
   }
}
