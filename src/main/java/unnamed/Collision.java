/*
 * Tests game objects' rectangular boxes against the map edges, against another object's boxes, and
 * against a line segment, in object coordinates that are 100 times the map's units. Each box is a
 * Margins with half sizes and an offset from the object position, and the object's speed field
 * serves as its rotation. Map tests go through isOutside, which records the side crossed in the
 * shared hitSide. The overlap test runs an optional radius check, then an axis-aligned check, then
 * projections along the other box's edges, and it can notify both objects.
 */
package unnamed;

import java.util.Vector;

public final class Collision {
   /**
    * Side of the last out-of-range corner found by isOutside: 0 for x below 0, 1 for x past the
    * width, 2 for y below 0, 3 for y past the height, or -1 when the last check found none. It is
    * set before onEdgeHit runs, so that callback can read it.
    */
   public static int hitSide = -1;

   /**
    * Rotates each box of obj by obj.speed and tests its four corners against the map rectangle
    * scaled by 100. A null box list means no collision; on the first corner outside, obj.onEdgeHit()
    * runs once.
    */
   public static boolean resolveBoxCollision(GameObject obj, GameMap map) {
      Vector boxes = obj.boxes;
      if(boxes == null) {
         return false;
      } else {
         boolean collision = false;
         int x = obj.x;
         int y = obj.y;
         // For the focused object, a corner past an edge counts only under the angle and moveTime
         // conditions in isOutside; for any other object, any corner outside counts.
         boolean isPlayer = GameState.currentScene.level.focus == obj;
         int count = boxes.size();

         for(int i = 0; i < count; ++i) {
            Margins box = (Margins)boxes.elementAt(i);
            int halfW = box.halfWidth;
            int halfH = box.halfHeight;
            int rotation = obj.speed;
            int[] center = MathUtil.rotate(box.offsetX, box.offsetY, rotation);
            int centerX = center[0];
            int centerY = center[1];
            // Object coordinates are 100 times map units, so a map 40 wide allows x from 0 to
            // 4000.
            int mapW = map.width * 100;
            int mapH = map.height * 100;
            // The corners are checked as (-w,-h), (w,-h), (-w,h), (w,h) of the unrotated box. Each
            // corner is rotated, then added to the rotated box offset and the object position.
            int[] corner = MathUtil.rotate(-halfW, -halfH, rotation);
            if(isOutside(x + centerX + corner[0], y + centerY + corner[1], mapW, mapH, obj.angle, obj.moveTime, isPlayer)) {
               collision = true;
               // Breaking at the first outside corner leaves hitSide set for that corner and skips
               // the remaining boxes.
               break;
            }

            corner = MathUtil.rotate(halfW, -halfH, rotation);
            if(isOutside(x + centerX + corner[0], y + centerY + corner[1], mapW, mapH, obj.angle, obj.moveTime, isPlayer)) {
               collision = true;
               break;
            }

            corner = MathUtil.rotate(-halfW, halfH, rotation);
            if(isOutside(x + centerX + corner[0], y + centerY + corner[1], mapW, mapH, obj.angle, obj.moveTime, isPlayer)) {
               collision = true;
               break;
            }

            corner = MathUtil.rotate(halfW, halfH, rotation);
            if(isOutside(x + centerX + corner[0], y + centerY + corner[1], mapW, mapH, obj.angle, obj.moveTime, isPlayer)) {
               collision = true;
               break;
            }
         }

         if(collision) {
            obj.onEdgeHit();
         }

         return collision;
      }
   }

   /**
    * Box-versus-box overlap test. When skipRadiusCheck is false, a quick distance check runs first;
    * when resolve is true, both objects are notified of the first overlapping pair before
    * returning true.
    */
   public static boolean shapesOverlap(GameObject objA, GameObject objB, boolean resolve, boolean skipRadiusCheck) {
      Vector boxesA = objA.boxes;
      Vector boxesB = objB.boxes;
      if(boxesA != null && boxesB != null) {
         if(!skipRadiusCheck) {
            int radiusA = objA.getRadius();
            int radiusB = objB.getRadius();
            int dx = objA.x - objB.x;
            int dy = objA.y - objB.y;
            // Quick reject, comparing the squared distance with (radiusA + radiusB)². For example,
            // radii 3 and 4 give 49.
            if(!(dx * dx + dy * dy < (radiusA + radiusB) * (radiusA + radiusB))) {
               return false;
            }
         }

         int countA = boxesA.size();

         for(int i = 0; i < countA; ++i) {
            Margins boxA = (Margins)boxesA.elementAt(i);
            int halfW = boxA.halfWidth;
            int halfH = boxA.halfHeight;
            // Only A's half sizes get a floor of 6, so a box thinner than 12 units still has some
            // extent. B's boxes keep their own sizes.
            if(halfW < 6) {
               halfW = 6;
            }

            if(halfH < 6) {
               halfH = 6;
            }

            int minX = -halfW;
            int minY = -halfH;
            int maxX = halfW;
            int maxY = halfH;
            // B is expressed in the local frame of box A
            int relAngle = objB.speed - objA.speed;
            // Rotating the position difference by minus A's angle, then subtracting A's unrotated
            // box offset, puts box A at the origin aligned with the axes, so its extent is just
            // the four bounds above.
            int[] rel = MathUtil.rotate(objB.x - objA.x, objB.y - objA.y, -objA.speed);
            int relX = rel[0] - boxA.offsetX;
            int relY = rel[1] - boxA.offsetY;
            int countB = boxesB.size();

            for(int j = 0; j < countB; ++j) {
               Margins boxB = (Margins)boxesB.elementAt(j);
               int halfWB = boxB.halfWidth;
               int halfHB = boxB.halfHeight;
               // Box B is turned by the angle between the two objects, so its corners land in the
               // same frame as box A.
               int[] center = MathUtil.rotate(boxB.offsetX, boxB.offsetY, relAngle);
               int centerX = center[0];
               int centerY = center[1];
               int[] corner = MathUtil.rotate(-halfWB, -halfHB, relAngle);
               int x0 = relX + centerX + corner[0];
               int y0 = relY + centerY + corner[1];
               corner = MathUtil.rotate(halfWB, -halfHB, relAngle);
               int x1 = relX + centerX + corner[0];
               int y1 = relY + centerY + corner[1];
               corner = MathUtil.rotate(-halfWB, halfHB, relAngle);
               int x2 = relX + centerX + corner[0];
               int y2 = relY + centerY + corner[1];
               corner = MathUtil.rotate(halfWB, halfHB, relAngle);
               int x3 = relX + centerX + corner[0];
               int y3 = relY + centerY + corner[1];
               boolean overlap;
               // Separating-axis test, first on A's own two axes. The span of B's corners must
               // meet A's span in x and then in y; otherwise this pair cannot overlap.
               if(minX <= Math.max(Math.max(x0, x1), Math.max(x2, x3)) && Math.min(Math.min(x0, x1), Math.min(x2, x3)) <= maxX) {
                  if(minY <= Math.max(Math.max(y0, y1), Math.max(y2, y3)) && Math.min(Math.min(y0, y1), Math.min(y2, y3)) <= maxY) {
                     // projections onto the edge of B from corner 2 to corner 0
                     long axisX = x0 - x2;
                     long axisY = y0 - y2;
                     long lenSq = axisX * axisX + axisY * axisY;
                     // Each projection equals the dot product with the axis times 1000, truncated
                     // to a multiple of lenSq. For example, axis (3, 4) has lenSq 25, and corner
                     // (5, 0) gives dot 15, scale 600 and projection 15000.
                     long scale = (minX * axisX + minY * axisY) * 1000L / lenSq;
                     long projA0 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (minX * axisX + maxY * axisY) * 1000L / lenSq;
                     long projA1 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (maxX * axisX + minY * axisY) * 1000L / lenSq;
                     long projA2 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (maxX * axisX + maxY * axisY) * 1000L / lenSq;
                     long projA3 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (x0 * axisX + y0 * axisY) * 1000L / lenSq;
                     long projB0 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (x1 * axisX + y1 * axisY) * 1000L / lenSq;
                     long projB1 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (x2 * axisX + y2 * axisY) * 1000L / lenSq;
                     long projB2 = scale * axisX * axisX + scale * axisY * axisY;
                     scale = (x3 * axisX + y3 * axisY) * 1000L / lenSq;
                     long projB3 = scale * axisX * axisX + scale * axisY * axisY;
                     long minA = Math.min(Math.min(projA0, projA1), Math.min(projA2, projA3));
                     long maxA = Math.max(Math.max(projA0, projA1), Math.max(projA2, projA3));
                     long minB = Math.min(Math.min(projB0, projB1), Math.min(projB2, projB3));
                     // The second axis is B's other edge direction. The four axes together cover
                     // both rectangles' edge normals, so overlapping on all of them means the
                     // boxes intersect.
                     if(minA <= Math.max(Math.max(projB0, projB1), Math.max(projB2, projB3)) && minB <= maxA) {
                        // projections onto the edge of B from corner 1 to corner 0
                        axisX = x0 - x1;
                        axisY = y0 - y1;
                        lenSq = axisX * axisX + axisY * axisY;
                        scale = (minX * axisX + minY * axisY) * 1000L / lenSq;
                        projA0 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (minX * axisX + maxY * axisY) * 1000L / lenSq;
                        projA1 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (maxX * axisX + minY * axisY) * 1000L / lenSq;
                        projA2 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (maxX * axisX + maxY * axisY) * 1000L / lenSq;
                        projA3 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (x0 * axisX + y0 * axisY) * 1000L / lenSq;
                        projB0 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (x1 * axisX + y1 * axisY) * 1000L / lenSq;
                        projB1 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (x2 * axisX + y2 * axisY) * 1000L / lenSq;
                        projB2 = scale * axisX * axisX + scale * axisY * axisY;
                        scale = (x3 * axisX + y3 * axisY) * 1000L / lenSq;
                        projB3 = scale * axisX * axisX + scale * axisY * axisY;
                        minA = Math.min(Math.min(projA0, projA1), Math.min(projA2, projA3));
                        maxA = Math.max(Math.max(projA0, projA1), Math.max(projA2, projA3));
                        minB = Math.min(Math.min(projB0, projB1), Math.min(projB2, projB3));
                        overlap = minA <= Math.max(Math.max(projB0, projB1), Math.max(projB2, projB3)) && minB <= maxA;
                     } else {
                        overlap = false;
                     }
                  } else {
                     overlap = false;
                  }
               } else {
                  overlap = false;
               }

               if(overlap) {
                  // With resolve false the pair is only reported, and no callback runs.
                  if(resolve) {
                     // The skipRadiusCheck flag also decides which callback pair fires:
                     // handleContact or onHit.
                     if(skipRadiusCheck) {
                        objA.handleContact(objB);
                        objB.handleContact(objA);
                     } else {
                        objA.onHit(objB);
                        objB.onHit(objA);
                     }
                  }

                  // Returns on the first overlapping pair, so later pairs are not tested and each
                  // callback fires at most once per call.
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Tests whether the segment from start to end crosses the first box of obj, taking that box as
    * centered on the object position; its offset is not used. Both endpoints are rotated about the
    * object by minus angle so the box is axis-aligned. A null or empty box list gives false.
    */
   public static boolean clipSegment(int startX, int startY, int endX, int endY, GameObject obj, int angle) {
      Vector boxes = obj.boxes;
      if(boxes == null) {
         return false;
      } else {
         int[] start = MathUtil.rotate(startX - obj.x, startY - obj.y, -angle);
         int x0 = start[0] + obj.x;
         int y0 = start[1] + obj.y;
         int[] end = MathUtil.rotate(endX - obj.x, endY - obj.y, -angle);
         int x1 = end[0] + obj.x;
         int y1 = end[1] + obj.y;
         if(0 < boxes.size()) {
            int halfW = ((Margins)boxes.elementAt(0)).halfWidth;
            int halfH = ((Margins)boxes.elementAt(0)).halfHeight;
            int left = obj.x - halfW;
            int top = obj.y - halfH;
            int right = obj.x + halfW;
            int bottom = obj.y + halfH;
            int offsetX = 0;
            int offsetY = 0;
            boolean crossesX = false;
            boolean crossesY = false;
            boolean hit = false;
            int dx = x1 - x0;
            // Only the vertical edge facing the start is tested. Moving left, the segment must
            // reach the right edge from at or beyond it; moving right, it must reach the left
            // edge. When dx is 0 neither condition holds, so the division below never sees a zero
            // divisor.
            if(dx < 0 && right <= x0 && right >= x1) {
               offsetX = right - x0;
               crossesX = true;
            }

            if(dx > 0 && left >= x0 && left <= x1) {
               offsetX = left - x0;
               crossesX = true;
            }

            int hitY;
            // The crossing height is interpolated in long. From (0, 0) to (100, 50) with left at
            // 40, offsetX is 40 and hitY is 50 * 40 / 100 = 20, which counts if it lies between
            // top and bottom.
            if(crossesX && (hitY = y0 + (int)((long)(y1 - y0) * offsetX / (x1 - x0))) >= top && hitY <= bottom) {
               // On an edge hit the segment end moves to the crossing point, so the
               // horizontal-edge test below uses the shortened segment.
               x1 = x0 + offsetX;
               y1 = hitY;
               hit = true;
            }

            int dy = y1 - y0;
            if(dy < 0 && bottom <= y0 && bottom >= y1) {
               offsetY = bottom - y0;
               crossesY = true;
            }

            if(dy > 0 && top >= y0 && top <= y1) {
               offsetY = top - y0;
               crossesY = true;
            }

            int hitX;
            // A crossing of a horizontal edge only sets hit. The clipped coordinates stay local
            // and are not returned.
            if(crossesY && (hitX = x0 + (int)((long)(x1 - x0) * offsetY / (y1 - y0))) >= left && hitX <= right) {
               hit = true;
            }

            return hit;
         }

         return false;
      }
   }

   /**
    * Checks x against both edges, then y against both. An object that is not the player is outside
    * at the first range it leaves. For the player, x splits the angle at 0 and 180 and y splits it
    * at 90 and 270, each paired with the sign of moveTime; the boundary angles fall in both
    * halves, and a moveTime of 0 never counts. A side whose conditions fail lets the later checks
    * run and overwrite hitSide, which ends at -1 when none returns true.
    */
   private static boolean isOutside(int x, int y, int maxX, int maxY, int angle, int moveTime, boolean isPlayer) {
      if(x < 0) {
         hitSide = 0;
         if(!isPlayer) {
            return true;
         }

         if((angle <= 0 || angle >= 180) && moveTime > 0) {
            return true;
         }

         if(angle >= 0 && angle <= 180 && moveTime < 0) {
            return true;
         }
      }

      if(x > maxX) {
         hitSide = 1;
         if(!isPlayer) {
            return true;
         }

         if((angle <= 0 || angle >= 180) && moveTime < 0) {
            return true;
         }

         if(angle >= 0 && angle <= 180 && moveTime > 0) {
            return true;
         }
      }

      if(y < 0) {
         hitSide = 2;
         if(!isPlayer) {
            return true;
         }

         if((angle <= 90 || angle >= 270) && moveTime > 0) {
            return true;
         }

         if(angle >= 90 && angle <= 270 && moveTime < 0) {
            return true;
         }
      }

      if(y > maxY) {
         hitSide = 3;
         if(!isPlayer) {
            return true;
         }

         if((angle <= 90 || angle >= 270) && moveTime < 0) {
            return true;
         }

         if(angle >= 90 && angle <= 270 && moveTime > 0) {
            return true;
         }
      }

      hitSide = -1;
      return false;
   }
}
