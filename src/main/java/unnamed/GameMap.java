/*
 * Holds one battle map: a 4 by 4 grid of ground tiles, lists of obstacles, objects, crates,
 * missiles and overlay effects, and a camera over them. create sizes the map, registers it as the
 * current scene's level and places mirrored obstacle pairs. Once per frame, update advances every
 * list and both sides' units, and render paints them in layers relative to the camera offset.
 * handleKey and setMode run a mode machine in state (0, 1, 2, 3 and 100) that passes keys to focus
 * or pendingFocus. save and load write and read the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap {
   /**
    * Current mode, one of 0, 1, 2, 3 or 100. It is set by setMode, or directly in handleKey when
    * changing from mode 2 or 3 to mode 1, and it is saved as a single byte.
    */
   public int state;
   /**
    * In mode 1, commands go to focus. In modes 2 and 3, they go to pendingFocus. setMode(2) moves
    * focus into pendingFocus, and setMode(1) moves it back.
    */
   public CombatUnit focus;
   public CombatUnit pendingFocus;
   private int cols;
   private int rows;
   public int width;
   public int height;
   /**
    * Static, so every map shares it. create reads entries 0 and 1 as obstacle types, so it needs
    * at least two entries. load replaces the whole array.
    */
   public static int[] levelIds;
   public Vector obstacles;
   public Vector objects;
   public Vector crates;
   public Vector missiles;
   public Vector overlays;
   public Camera camera;
   /**
    * Integer.MAX_VALUE means no countdown is running. update and handleKey test for that value
    * before they touch it.
    */
   public int countdown = Integer.MAX_VALUE;

   public static GameMap create(int requestedCols, int requestedRows) {
      GameMap m;
      (m = new GameMap()).cols = 4;
      m.rows = 4;
      GameState.currentScene.level = m;
      // The map size in pixels is the fixed grid times the sprite size. For example, 4 columns of
      // a 64 pixel tile give a width of 256.
      m.width = m.cols * Gfx.getSpriteWidth(6);
      m.height = m.rows * Gfx.getSpriteHeight(6);
      // The camera is created before initCollections, because that method calls camera.jumpTo.
      m.camera = new Camera(m.width >> 1, m.height >> 1, m);
      m.initCollections();

      // Each obstacle type is placed twice, mirrored around the map centre
      for (int i = 0; i < 2; ++i) {
         ObstacleEntity obstacle = ObstacleEntity.createOfType(levelIds[i]);
         GameObject mirror = obstacle.copy();
         // Each offset is random(half the size) halved. The obstacle sits that far before the
         // centre and its copy the same distance after it. For example, with width 256 and random
         // returning 100, the offset is 50, so the x positions are 78 and 178.
         int offsetX = MathUtil.random(m.width >> 1) / 2;
         int offsetY = MathUtil.random(m.height >> 1) / 2;
         obstacle.setPosition((m.width >> 1) - offsetX, (m.height >> 1) - offsetY);
         mirror.setPosition((m.width >> 1) + offsetX, (m.height >> 1) + offsetY);
         m.obstacles.addElement(obstacle);
         m.obstacles.addElement(mirror);
      }

      return m;
   }

   private GameMap() {
   }

   public final void update() {
      // Update order: camera, overlays, obstacles, units of the left and then the right side,
      // crates, missiles, sound, object collisions, then the current side and its indicators, and
      // last the countdown.
      this.camera.update();

      int zIdx;
      for (zIdx = this.overlays.size(); --zIdx >= 0; ((Effect)this.overlays.elementAt(zIdx)).update()) {
         ;
      }

      for (zIdx = this.obstacles.size(); --zIdx >= 0; ) {
         GameObject obstacle;
         (obstacle = (ObstacleEntity)this.obstacles.elementAt(zIdx)).prevX = obstacle.x;
         obstacle.prevY = obstacle.y;
         if (obstacle.moveTime != 0) {
            // This works out to the absolute value of moveTime. The step is 5% of it but at least
            // 5. For example, 300 drops by 15 to 285, while 40 drops by 5 to 35.
            int speed = Math.abs(250 - (250 - obstacle.moveTime));
            if (obstacle.moveTime > 0) {
               obstacle.moveTime -= Math.max(5, speed * 5 / 100);
               // The result is clamped to 0, so a step larger than the remaining value stops
               // exactly at zero instead of changing sign.
               if (obstacle.moveTime < 0) {
                  obstacle.moveTime = 0;
               }
            } else {
               obstacle.moveTime += Math.max(5, speed * 5 / 100);
               if (obstacle.moveTime > 0) {
                  obstacle.moveTime = 0;
               }
            }
            obstacle.moveStep();
         }
      }

      zIdx = GameState.currentScene.leftSide.units.size();
      Vector sideUnits = GameState.currentScene.leftSide.units;

      int i;
      for (i = zIdx; --i >= 0; ((CombatUnit)sideUnits.elementAt(i)).update()) {
         ;
      }

      zIdx = GameState.currentScene.rightSide.units.size();
      sideUnits = GameState.currentScene.rightSide.units;

      for (i = zIdx; --i >= 0; ((CombatUnit)sideUnits.elementAt(i)).update()) {
         ;
      }

      for (zIdx = this.crates.size(); --zIdx >= 0; ((Reinforcement)this.crates.elementAt(zIdx)).tick()) {
         ;
      }

      for (zIdx = this.missiles.size(); --zIdx >= 0; ((Missile)this.missiles.elementAt(zIdx)).update()) {
         ;
      }

      GameState.currentScene.updateSound();

      // The count is taken once. Objects added during these collision checks are not visited until
      // the next frame.
      zIdx = this.objects.size();

      // Objects run in forward order and get their own index, so each collision check knows its
      // position in the list.
      for (i = 0; i < zIdx; ++i) {
         GameObject obj;
         (obj = (GameObject)this.objects.elementAt(i)).collideWithOthers(true, false, i);
      }

      if (GameState.currentScene.currentSide != null) {
         GameState.currentScene.currentSide.applyDamage(2);
         Army side;
         // Side effects run only while a current side exists: applyDamage(2) on that side, then
         // one lifetime tick on each of its indicators.
         for (i = (side = GameState.currentScene.currentSide).indicators.size(); --i >= 0; ((Indicator)side.indicators.elementAt(i)).tickLifetime()) {
            ;
         }
      }

      // The countdown drops by 30 per frame, and only in mode 100. When it reaches 0, the map
      // switches to mode 2 and the camera follows pendingFocus. For example, 300 ends after 10
      // frames.
      if (this.countdown != Integer.MAX_VALUE && this.state == 100 && (this.countdown -= 30) <= 0) {
         this.countdown = Integer.MAX_VALUE;
         this.setMode(2);
         this.camera.follow(this.pendingFocus, true);
      }

   }

   public final void render(Graphics g) {
      int tileWidth = Gfx.getFrameWidth(6, 0);
      int tileHeight = Gfx.getFrameHeight(6, 0);
      int camX = this.camera.offsetX;
      int camY = this.camera.offsetY;
      // Only the tiles under the view are drawn. For example, with camX 50 and a 32 pixel tile,
      // startCol is 1 and startX is -18, so the first column starts partly off screen. The +1
      // covers the partial tile on the far edge, and the end column is clamped to the grid.
      int startCol = camX / tileWidth;
      int startRow = camY / tileHeight;
      int endCol = Math.min(this.cols - 1, startCol + Gfx.viewWidth / tileWidth + 1);
      int endRow = Math.min(this.rows - 1, startRow + Gfx.viewHeight / tileHeight + 1);

      int startX = startCol * tileWidth - camX;
      int startY = startRow * tileHeight - camY;
      int currentX = startX;
      int currentY = startY;

      // 1. Ground tiles visible in the view
      for (int row = startRow; row <= endRow; row++) {
         for (int col = startCol; col <= endCol; col++) {
            Gfx.drawFrame(g, currentX, currentY, 6, 0);
            currentX += tileWidth;
         }
         currentX = startX;
         currentY += tileHeight;
      }

      // 2. Repeated border columns down both sides of the map
      int pillarStartY = -camY;
      int pillarHeight = Gfx.getFrameHeight(7, 0);
      // The columns stand a tenth of the width in from each edge. For example, with width 400,
      // they are at 40 and 360 before the camera shift. Each column is drawn in frame-height steps
      // from the map top down to the map height.
      int xLeft = this.width / 10 - camX;
      int xRight = xLeft + this.width - 2 * this.width / 10;
      for (int py = pillarStartY; py < this.height - camY; py += pillarHeight) {
         Gfx.drawImage(g, xLeft, py, 7);
         Gfx.drawImage(g, xRight, py, 7);
      }

      // Later passes draw on top. The order is overlay layers 1 and 2, obstacles, crates, all
      // hulls, all selections, all turrets, overlay layer 3 and then missiles. Because every hull
      // is painted before any turret, no hull covers a turret.
      int overlayCount = this.overlays.size();
      int cnt;
      for (cnt = 0; cnt < overlayCount; ++cnt) {
         ((Effect)this.overlays.elementAt(cnt)).paint(g, camX, camY, 1);
      }

      for (cnt = 0; cnt < overlayCount; ++cnt) {
         ((Effect)this.overlays.elementAt(cnt)).paint(g, camX, camY, 2);
      }

      for (cnt = this.obstacles.size(); --cnt >= 0; ((ObstacleEntity)this.obstacles.elementAt(cnt)).paint(g, camX, camY)) {
         ;
      }

      Reinforcement crate;
      for (cnt = this.crates.size(); --cnt >= 0; ) {
         crate = (Reinforcement)this.crates.elementAt(cnt);
         // Crate positions are stored in hundredths of a pixel. They are divided down here before
         // the camera offset is subtracted.
         int crateX = crate.x / 100 - camX;
         int crateY = crate.y / 100 - camY;
         if (crate.isOnScreen(crateX, crateY, 28)) {
            Gfx.drawImage(g, crateX, crateY, 28);
         }
      }

      Vector sideUnits;
      for (cnt = (sideUnits = GameState.currentScene.leftSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintHull(g, camX, camY)) {
         ;
      }

      for (cnt = (sideUnits = GameState.currentScene.rightSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintHull(g, camX, camY)) {
         ;
      }

      for (cnt = (sideUnits = GameState.currentScene.leftSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintSelection(g, camX, camY)) {
         ;
      }

      for (cnt = (sideUnits = GameState.currentScene.rightSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintSelection(g, camX, camY)) {
         ;
      }

      for (cnt = (sideUnits = GameState.currentScene.leftSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintTurret(g, camX, camY)) {
         ;
      }

      for (cnt = (sideUnits = GameState.currentScene.rightSide.units).size(); --cnt >= 0; ((CombatUnit)sideUnits.elementAt(cnt)).paintTurret(g, camX, camY)) {
         ;
      }

      for (cnt = 0; cnt < overlayCount; ++cnt) {
         ((Effect)this.overlays.elementAt(cnt)).paint(g, camX, camY, 3);
      }

      for (cnt = this.missiles.size(); --cnt >= 0; ((Missile)this.missiles.elementAt(cnt)).paint(g, camX, camY)) {
         ;
      }

   }

   /**
    * Resets the map to mode 0 with the camera centred, and replaces every list with a new empty
    * one, dropping its old contents.
    */
   public final void initCollections() {
      this.camera.jumpTo(this.width >> 1, this.height >> 1);
      this.state = 0;
      this.objects = new Vector(20);
      this.obstacles = new Vector(4);
      this.missiles = new Vector(5);
      this.crates = new Vector(5);
      this.overlays = new Vector(10);
   }

   /**
    * Returns true for keys this class handles itself. It returns false for keys passed to a unit,
    * keys that are not matched, and any key while the scene is disabled.
    */
   public final boolean handleKey(int key) {
      if (!GameState.currentScene.enabled) {
         // Key 9 still ends a running countdown while the scene is disabled. The next update then
         // sees countdown 0 and switches to mode 2.
         if (this.state == 100 && key == 9 && this.countdown != Integer.MAX_VALUE) {
            this.countdown = 0;
         }

         return false;
      } else {
         switch(this.state) {
         case 0:
            switch(key) {
            case 2:
               // Keys 2, 5, 7 and 8 pan the camera by 10 pixels along negative y, positive y,
               // negative x and positive x.
               this.camera.moveBy(0, -10);
               return false;
            case 5:
               this.camera.moveBy(0, 10);
               return false;
            case 7:
               this.camera.moveBy(-10, 0);
               return false;
            case 8:
               this.camera.moveBy(10, 0);
               return false;
            case 9:
               this.setMode(1);
               return true;
            }
            break;
         case 1:
            switch(key) {
            case 9:
               this.setMode(2);
               return true;
            case 11:
               this.focus = GameState.currentScene.currentSide.nextUnit(this.focus);
               this.camera.follow(this.focus, true);
               return true;
            default:
               if (this.focus != null) {
                  this.focus.executeCommand(key, this.state);
               }

               return false;
            }
         case 2:
            switch(key) {
            case 6:
               if (this.pendingFocus != null) {
                  this.setMode(3);
               }
               return true;
            case 10:
               this.setMode(1);
               return true;
            case 11:
               // state is set directly rather than through setMode(1). This way the next unit
               // after pendingFocus is chosen, not pendingFocus itself or the unit nearest the
               // camera.
               this.state = 1;
               this.focus = GameState.currentScene.currentSide.nextUnit(this.pendingFocus);
               this.camera.follow(this.focus, true);
               this.pendingFocus = null;
               return true;
            default:
               if (this.pendingFocus != null) {
                  this.pendingFocus.executeCommand(key, this.state);
               }

               return false;
            }
         case 3:
            switch(key) {
            case 10:
               // In mode 3, keys 10 and 11 do nothing while the pending unit is charging. Mode 3
               // is entered only with a pending unit, so both may use pendingFocus.
               if (!this.pendingFocus.charging) {
                  GameState.currentScene.resetScrollTarget();
                  this.setMode(2);
                  this.pendingFocus.team.applyDamage(3);
               }
               return true;
            case 11:
               if (!this.pendingFocus.charging) {
                  this.state = 1;
                  GameState.currentScene.resetScrollTarget();
                  this.focus = GameState.currentScene.currentSide.nextUnit(this.pendingFocus);
                  this.camera.follow(this.focus, true);
                  this.pendingFocus.team.applyDamage(3);
                  this.pendingFocus = null;
               }
               return true;
            default:
               if (this.pendingFocus != null) {
                  this.pendingFocus.executeCommand(key, this.state);
               }

               return false;
            }
         case 100:
            switch(key) {
            case 9:
               if (this.countdown != Integer.MAX_VALUE) {
                  this.countdown = 0;
               }

               return true;
            }
         }

         return false;
      }
   }

   /**
    * Applies the focus changes for the target mode, then stores it. Any other mode value,
    * including 100, only changes state.
    */
   public final void setMode(int mode) {
      switch(mode) {
      case 0:
         this.focus = null;
         this.pendingFocus = null;
         this.camera.follow(null, false);
         break;
      case 1:
         if (this.pendingFocus != null) {
            this.focus = this.pendingFocus;
         } else {
            // The camera view point is multiplied by 100 before the search for the nearest unit of
            // the current side.
            this.focus = GameState.currentScene.currentSide.nearestUnit(this.camera.viewX * 100, this.camera.viewY * 100);
         }

         this.pendingFocus = null;
         this.camera.follow(this.focus, true);
         break;
      case 2:
         if (this.focus != null) {
            // If focus is null, pendingFocus is kept as it is. This way, re-entering mode 2 does
            // not clear a unit that was already pending.
            this.pendingFocus = this.focus;
            this.focus = null;
         }
         break;
      case 3:
         GameState.currentScene.buildTargets(this.pendingFocus);
         break;
      default:
         break;
      }

      this.state = mode;
   }

   /**
    * The field order here must match load exactly. Objects are not written.
    */
   public final void save(DataOutputStream out) throws IOException {
      // state values up to 100 fit in the signed byte that load reads back.
      out.writeByte(this.state);
      out.writeInt(this.width);
      out.writeInt(this.height);
      out.writeInt(this.cols);
      out.writeInt(this.rows);
      out.writeInt(this.countdown);
      // The static levelIds array is written with every map, as a length followed by its entries.
      int count = levelIds.length;
      out.writeInt(count);

      int i;
      for (i = 0; i < levelIds.length; ++i) {
         out.writeInt(levelIds[i]);
      }

      count = this.obstacles.size();
      out.writeInt(count);

      for (i = 0; i < count; ++i) {
         ((GameObject)this.obstacles.elementAt(i)).writeState(out);
      }

      count = this.crates.size();
      out.writeInt(count);

      for (i = 0; i < count; ++i) {
         ((GameObject)this.crates.elementAt(i)).writeState(out);
      }

      count = this.missiles.size();
      out.writeInt(count);

      for (i = 0; i < count; ++i) {
         ((GameObject)this.missiles.elementAt(i)).writeState(out);
      }

      count = this.overlays.size();
      out.writeInt(count);

      for (i = 0; i < count; ++i) {
         ((GameObject)this.overlays.elementAt(i)).writeState(out);
      }

      // The camera is written last, and load reads it last.
      this.camera.save(out);
   }

   /**
    * The lists must already exist, from create or initCollections, because they are emptied in
    * place rather than rebuilt. Values are read in the same order that save writes them.
    */
   public final void load(DataInputStream in) throws IOException {
      this.state = in.readByte();
      this.width = in.readInt();
      this.height = in.readInt();
      this.cols = in.readInt();
      this.rows = in.readInt();
      this.countdown = in.readInt();
      // Objects are not part of the save, so they start empty after loading.
      this.objects.removeAllElements();
      int levelCount = in.readInt();
      // Loading replaces the shared static array, which also affects any other map that reads
      // levelIds.
      levelIds = new int[levelCount];

      for (int i = 0; i < levelCount; ++i) {
         levelIds[i] = in.readInt();
      }

      int obstacleCount = in.readInt();
      this.obstacles.removeAllElements();
      this.obstacles.ensureCapacity(obstacleCount);

      for (int i = 0; i < obstacleCount; ++i) {
         // Obstacles are read back as ObstacleEntity, because update and render cast every
         // element to that type.
         this.obstacles.addElement(ObstacleEntity.read(in));
      }

      int crateCount = in.readInt();
      this.crates.removeAllElements();
      this.crates.ensureCapacity(crateCount);

      for (int i = 0; i < crateCount; ++i) {
         Reinforcement.read(in);
      }

      int missileCount = in.readInt();
      this.missiles.removeAllElements();
      this.missiles.ensureCapacity(missileCount);

      for (int i = 0; i < missileCount; ++i) {
         // Missiles and overlays are rebuilt through their own restore methods and put back in the
         // order they were saved.
         this.missiles.addElement(Missile.restore(in));
      }

      int overlayCount = in.readInt();
      this.overlays.removeAllElements();
      this.overlays.ensureCapacity(overlayCount);

      for (int i = 0; i < overlayCount; ++i) {
         this.overlays.addElement(Effect.loadEffect(in));
      }

      this.camera.load(in);
   }
}
