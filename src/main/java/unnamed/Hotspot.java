/*
 * Draws one menu row and runs its command. The row height is set by update, and the command is
 * sent through activate. paint draws a blinking bar behind the focused row and shrinks Menu's
 * shared clip rectangle. It then draws the label through the owner using one of three colour sets:
 * disabled, focused or idle.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

/**
 * A selectable menu row that shows a text label. When focused and enabled, it sends its stored
 * command and argument to HG.handleCommand.
 */
public class Hotspot extends Sprite {
   private String label;
   private int command;
   private int commandArg;

   public Hotspot() {
      // ready is set to true in every constructor, because the others chain to this one.
      ready = true;
   }

   public Hotspot(int labelId, int command, int arg) {
      this(Strings.get(labelId), command, arg);
   }

   private Hotspot(String text, int command, int arg) {
      this();
      this.label = Strings.clean(text);
      this.command = command;
      this.commandArg = arg;
   }

   public final void update() {
      // The row is as tall as the bar sprite or the label font, whichever is taller, so that both
      // fit.
      this.height = Math.max(Gfx.getSpriteHeight(5), Gfx.getFontHeight(2));
   }

   public final boolean activate() {
      if(this.isEnabled()) {
         HG.handleCommand(this.command, this.commandArg);
         return true;
      } else {
         return false;
      }
   }

   /**
    * These fields are protected, so a subclass can change the idle and focused looks. The disabled
    * look is fixed inside paint.
    */
   protected int idleEffect = 0;
   protected int idleLabelColor = Gfx.getColor(14);
   protected int idleBorderColor = Gfx.getColor(15);
   protected int activeEffect = 1;
   protected int activeLabelColor = Gfx.getColor(17);
   protected int activeBorderColor = Gfx.getColor(18);

   public final void paint(Graphics g) {
      int spriteWidth = Gfx.getSpriteWidth(5);
      // The inset is the clip width modulo two bar segments, plus half a segment. For example,
      // with width 100 and an 8 pixel segment, this is 4 plus 4, which gives 8.
      int inset = Menu.clipOldWidth % (spriteWidth << 1) + spriteWidth / 2;
      g.setColor(Gfx.getColor(this.isCurrent()? 17 : 14));
      if (this.isCurrent()) {
         // Alternates between frames 0 and 1 every 250 ms.
         int blinkFrame = (int)(System.currentTimeMillis() / 250L % 2L);
         int startX = Menu.clipOldX;
         int barY = Menu.clipCenterY - Gfx.getSpriteHeight(5) / 2;
         int barWidth = Menu.clipOldWidth;
         int indicatorId = 5;
         int capWidth = Gfx.getSpriteWidth(5);
         
         // Trim the bar to whole pairs of segments and keep it centred
         int rem = (barWidth - capWidth * 2) % (capWidth * 2);
         if (rem != 0) {
            rem = barWidth % (capWidth * 2);
            barWidth -= rem;
            startX += rem / 2;
         }
         
         int endLoopX = startX + barWidth - capWidth;
         int offsetX = startX + capWidth;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         
         Gfx.drawFrame(g, startX, barY, indicatorId, Gfx.packFrame(0, blinkFrame));
         // The middle segments are clipped to the area between the two caps, so the last pair
         // cannot spill under the right cap. The caller's clip is restored before that cap is
         // drawn.
         g.clipRect(offsetX, 0, barWidth - (capWidth << 1), Gfx.viewHeight);
         
         // do-while draws at least one pair of middle segments, even if the bar is narrower than
         // two caps.
         do {
            Gfx.drawFrame(g, offsetX, barY, indicatorId, Gfx.packFrame(1, blinkFrame));
            Gfx.drawFrame(g, offsetX + capWidth, barY, indicatorId, Gfx.packFrame(2, blinkFrame));
         } while ((offsetX += capWidth * 2) < endLoopX);
         
         g.setClip(clipX, clipY, clipW, clipH);
         Gfx.drawFrame(g, endLoopX, barY, indicatorId, Gfx.packFrame(3, blinkFrame));
      }

      // The shared Menu clip fields are narrowed in place: the width shrinks by the inset, the
      // height by 2, and the centre is recomputed. Anything that reads them after this call sees
      // the smaller rectangle.
      Menu.clipOldX += inset / 2;
      Menu.clipOldY++;
      Menu.clipOldWidth -= inset;
      Menu.clipOldHeight -= 2;
      Menu.clipCenterY = Menu.clipOldY + Menu.clipOldHeight / 2;

      int labelColor;
      int effect;
      int borderColor;
      if(!this.isEnabled()) {
         effect = 0;
         labelColor = Gfx.getColor(14);
         borderColor = 0;
      } else if(this.isCurrent()) {
         effect = this.activeEffect;
         labelColor = this.activeLabelColor;
         borderColor = this.activeBorderColor;
      } else {
         effect = this.idleEffect;
         labelColor = this.idleLabelColor;
         borderColor = this.idleBorderColor;
      }

      // The focused row passes 3 as the second argument to paintWrappedText. The other rows pass
      // 2, the same font id that update uses for the height.
      if(this.isCurrent()) {
         owner.paintWrappedText(g, this.label, 3, 3, effect, labelColor, borderColor, this.isCurrent());
      } else {
         owner.paintWrappedText(g, this.label, 2, 3, effect, labelColor, borderColor, this.isCurrent());
      }

   }
}
