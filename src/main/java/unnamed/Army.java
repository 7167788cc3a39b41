/*
 * Keeps one side's combat units, its indicators and a morale value that damage lowers through
 * moraleTarget and that then eases toward it. It also draws a status panel that slides between
 * off-screen and a top corner. Unit spawning, cycling and target choice read
 * GameState.currentScene for the camera, the map and the enemy army. slideIn sets where the panel
 * goes, and stepSlide must then be called each frame until it returns true. relinkTargets must run
 * after both armies are loaded, to turn saved uids back into references.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one side's units, indicators and morale, plus its sliding status panel. Morale runs on a
 * 0 to 10000 scale.
 */
public final class Army {

  public Vector units;
  public Vector indicators;
  public int morale;
  public int moraleTarget;
  public int side;
  public CombatUnit preferredTarget;
  public boolean onLeft;
  /**
   * Uid of the preferred target as read by load, negative for none; only relinkTargets reads it.
   */
  private int targetId;
  private int slideX;
  private int slideY;
  private int targetSlideX;
  private int targetSlideY;
  
  /**
   * The left army is side 1 and the right army side 0. The panel starts off-screen.
   */
  public Army( boolean left ) {
    slideX = -200;
    slideY = -100;
    units = new Vector(5);
    indicators = new Vector(3);
    onLeft = left;
    side = onLeft ? 1 : 0;
    moraleTarget = 10000;
    morale = 10000;
  }
  
  /**
   * Replaces all units with a three-unit formation placed around half the map width, 200 (the
   * third unit 180) to the left for corner 0 and to the right for any other corner. The other
   * corner's headings are 360 minus corner 0's, which mirrors the formation.
   */
  public final void spawnUnits( int corner, GameMap map ) {
    // each removal takes the unit out of this list
    while ( units.size() > 0 ) {
      ((CombatUnit)units.elementAt(0)).removeFromWorld();
    }
    CombatUnit tmp = new CombatUnit(this);
    units.addElement(tmp);
    if ( corner == 0 ) {
      tmp.setPosition( (map.width >> 1 ) - 200, (map.width >> 1) - 30 );
    }
    else {
      tmp.setPosition( (map.width >> 1 ) + 200, (map.width >> 1) - 30 );
    }
    if ( corner == 0 ) {
      tmp.setSpeed(45);
    }
    else {
      tmp.setSpeed(315);
    }
    tmp.aiState = 0;
    
    tmp = new CombatUnit(this);
    units.addElement(tmp);
    if ( corner == 0 ) {
      tmp.setPosition( (map.width >> 1 ) - 200, (map.width >> 1) + 90 );
    }
    else {
      tmp.setPosition( (map.width >> 1 ) + 200, (map.width >> 1) + 90 );
    }
    if ( corner == 0 ) {
      tmp.setSpeed(135);
    }
    else {
      tmp.setSpeed(225);
    }
    tmp.aiState = 0;
    
    tmp = new CombatUnit(this);
    units.addElement(tmp);
    if ( corner == 0 ) {
      tmp.setPosition( (map.width >> 1 ) - 180, (map.width >> 1) + 30 );
    }
    else {
      tmp.setPosition( (map.width >> 1 ) + 180, (map.width >> 1) + 30 );
    }
    if ( corner == 0 ) {
      tmp.setSpeed(90);
    }
    else {
      tmp.setSpeed(270);
    }
    tmp.aiState = 0;
  }
  
  /**
   * Scans from the last unit down and keeps only strictly smaller distances, so on a tie the
   * higher-indexed unit wins. Returns null when there are no units. The point is in unit
   * coordinates, which nextUnit gets by multiplying the camera view by 100.
   */
  public final CombatUnit nearestUnit(int x, int y) {
    long bestDistance = Long.MAX_VALUE;
    long distance;
    int i = units.size();
    CombatUnit tmp;
    CombatUnit result = null;
    while(--i >= 0) {
      tmp = ((CombatUnit)units.elementAt(i));
      distance = Math.abs( MathUtil.distance( tmp.x - x , tmp.y - y ) );
      if ( distance < bestDistance ) {
        bestDistance = distance;
        result = tmp;
      }
    }
    return result;
  }
  
  /**
   * Wraps from the last unit to the first. A current that is not in the list gives index -1 + 1 =
   * 0, the first unit.
   */
  public final CombatUnit nextUnit( CombatUnit current ) {
    if ( current == null ) {
      Camera cam = GameState.currentScene.level.camera;
      return nearestUnit( cam.viewX * 100, cam.viewY * 100 );
    }
    int i = units.indexOf(current);
    i++;
    if ( i >= units.size() ) {
      i = 0;
    }
    return (CombatUnit)units.elementAt(i);
  }
  
  /**
   * Kinds 0, 1 and 3 only lower moraleTarget, floored at 0. Any other kind moves morale 91% of the
   * way toward it. Example: morale 10000 and target 5000 give (9,000,000 + 45,500,000) / 10000 =
   * 5450.
   */
  public final void applyDamage( int kind ) {
    switch (kind) {
      case 0:
        moraleTarget = Math.max( 0, moraleTarget - 22 );
        break;
      case 1:
        moraleTarget = Math.max( 0, moraleTarget - 5000 );
        break;
      case 3:
        moraleTarget = Math.max( 0, moraleTarget - 500 );
        break;
      default:
        morale = ( morale * 900 + moraleTarget * (10000-900) ) / 10000;
        // A blend below 10 becomes 0 even for a small positive target; with target 5 the blend
        // settles at 4.
        if ( morale < 10 ) {
          morale = 0;
        }
        break;
    }
  }
  
  public final void paintTargetMarker( Graphics g ) {
    if ( GameState.currentScene.currentSide != this ) {
      return;
    }
    GameMap map = GameState.currentScene.level;
    if ( map.state != 2 || map.pendingFocus == null || map.pendingFocus.team != this ) {
      return;
    }
    CombatUnit unit = map.pendingFocus;
    // The marker offset is (0, -70) rotated by the unit's speed plus turret angle, wrapped into 0
    // to 360. Unit coordinates are divided by 100 to get pixels.
    int[] offset = MathUtil.rotate( 0, -70, MathUtil.wrap(unit.speed + unit.turretAngle, 0,360));
    Gfx.drawFrame( g, unit.x / 100 - GameState.currentScene.level.camera.offsetX + offset[0], unit.y / 100 - GameState.currentScene.level.camera.offsetY + offset[1], 29, side );
  }
  
  /**
   * Picks the enemy unit with the smallest summed distance to all own units, the first one on
   * ties. It stays null if the enemy has none, and it is the enemy's first unit if this army has
   * none, because every sum is then 0.
   */
  public final void pickTarget() {
    preferredTarget = null;
    Army enemy = this == GameState.currentScene.leftSide ? GameState.currentScene.rightSide : GameState.currentScene.leftSide;
    int count = enemy.units.size();
    long preferredTargetValue = Long.MAX_VALUE;
    int idx;
    for(idx = 0; idx < count; idx++) {
      long sum = 0;
      CombatUnit currentUnit = ((CombatUnit)enemy.units.elementAt(idx));
      for(int i = units.size(); --i >= 0; ) {
        sum += currentUnit.distanceTo( ((CombatUnit)units.elementAt(i)) );
      }
      if ( sum < preferredTargetValue ) {
        preferredTargetValue = sum;
        preferredTarget = currentUnit;
      }
    }
    // Own unit 0 gets state 1, all others state 0.
    for(int i = units.size(); --i >= 0; ) {
      CombatUnit cur = ((CombatUnit)units.elementAt(i));
      if ( i > 0 ) {
        cur.setState( 0, null );
      }
      else {
        cur.setState( 1, null );
      }
    }
  }
  
  /**
   * With over set, the panel heads off the top and off whichever side its x is on, judged against
   * the screen's midpoint. Otherwise it is put just outside the screen (left for side 0, right for
   * side 1) and aimed 2 pixels inside that top corner.
   */
  public final void slideIn( boolean over ) {
    int i = Gfx.getSpriteHeight(36);
    int j = Gfx.getSpriteWidth(36);
    if ( over ) {
      if ( slideX >= Gfx.viewWidth >> 1 ) {
        targetSlideX = Gfx.viewWidth + j;
        targetSlideY = -i;
      }
      else {
        targetSlideX = -j;
        targetSlideY = -i;
      }
    }
    else {
      if ( side == 0 ) {
        slideX = -j;
        slideY = -i;
        targetSlideX = 2;
        targetSlideY = 2;
      }
      else {
        slideX = Gfx.viewWidth + j;
        slideY = -i;
        targetSlideX = Gfx.viewWidth - j - 2;
        targetSlideY = 2;
      }
    }
  }
  
  /**
   * Each axis closes 20% of its gap, at least 1 pixel, so it never overshoots. A 100-pixel gap
   * closes by 20, then 16, then 12, and gaps under 5 close one pixel per call. It returns true
   * only on the call after the last move.
   */
  public final boolean stepSlide() {
    int i = targetSlideX - slideX;
    int j = targetSlideY - slideY;
    if ( i == 0 && j == 0 ) {
      slideX = targetSlideX;
      slideY = targetSlideY;
      return true;
    }
    int k = Math.max( 1, Math.abs(i) * 20 / 100 );
    if ( targetSlideX > slideX ) {
      slideX += k;
    }
    else if ( targetSlideX < slideX ) {
      slideX -= k;
    }
    k = Math.max( 1, Math.abs(j) * 20 / 100 );
    if ( targetSlideY > slideY ) {
      slideY += k;
    }
    else if ( targetSlideY < slideY ) {
      slideY -= k;
    }
    return false;
  }
  
  private void paintTowers( Graphics g ) {
    int i;
    int j = 0;
    int x = 1;
    for(i = 0; i < indicators.size(); i++) {
      if ( this == GameState.currentScene.leftSide ) {
        x = -1;
      }
      // render returns the width it used. For the left army, later indicators stack toward
      // smaller x.
      j += ((Indicator)indicators.elementAt(i)).render( g, slideX + j * x, slideY );
    }
  }
  
  /**
   * Draws image 36 + side, then image 38 + side clipped to a band whose height is morale's share
   * of image 38. For a 40-pixel image at morale 5000, the band is 20 pixels tall. At morale 0 the
   * second image is not drawn.
   */
  private void paintBody( Graphics g ) {
    Gfx.drawImage( g, slideX, slideY, 36 + side );
    int i = Gfx.getSpriteHeight(38) * morale / 10000;
    g.setClip( 0, Gfx.getSpriteHeight(38) - i + Gfx.getSpriteField( 38, 6 ),
    Gfx.viewWidth, i );
    Gfx.drawImage( g, slideX, slideY, 38 + side );
    Gfx.setViewClip( g );
  }
  
  /**
   * Draws nothing while the panel is parked above the screen, or for a side other than 0 or 1.
   */
  public final void paint( Graphics g ) {
    switch (side) {
      case 0:
        if ( slideY < 0 ) {
          if ( slideY == targetSlideY ) {
            return;
          }
        }
        paintBody(g);
        paintTowers(g);
        break;
      case 1:
        if ( slideY < 0 ) {
          if ( slideY == targetSlideY ) {
            return;
          }
        }
        paintBody(g);
        paintTowers(g);
        break;
    }
  }
  
  /**
   * Field order must match load. The preferred target is stored by uid, with -1 for none. Units
   * and indicators are each preceded by their count.
   */
  public final void save( DataOutputStream out ) throws IOException {
    out.writeInt( morale );
    out.writeInt( moraleTarget );
    out.writeInt( side );
    out.writeInt( slideX );
    out.writeInt( slideY );
    out.writeInt( targetSlideX );
    out.writeInt( targetSlideY );
    out.writeBoolean( onLeft );
    if ( preferredTarget != null ) {
      out.writeInt( preferredTarget.uid );
    }
    else {
      out.writeInt(-1);
    }
    int i = units.size();
    out.writeInt( i );
    for(int j = 0; j < i; j++) {
      ((GameObject)units.elementAt(j)).writeState(out);
    }
    i = indicators.size();
    out.writeInt( i );
    for(int j = 0; j < i; j++) {
      ((Indicator)indicators.elementAt(j)).save(out);
    }
  }
  
  /**
   * Reads in save's order, so side and onLeft override the constructor's values. Existing units
   * and indicators are replaced.
   */
  public final void load( DataInputStream in ) throws IOException {
    morale = in.readInt();
    moraleTarget = in.readInt();
    side = in.readInt();
    slideX = in.readInt();
    slideY = in.readInt();
    targetSlideX = in.readInt();
    targetSlideY = in.readInt();
    onLeft = in.readBoolean();
    // resolved to a unit in relinkTargets
    targetId = in.readInt();
    preferredTarget = null;
    int i = in.readInt();
    units.removeAllElements();
    units.ensureCapacity(i);
    int j;
    for(j = 0; j < i; j++) {
      units.addElement( CombatUnit.load(in) );
    }
    i = in.readInt();
    indicators.removeAllElements();
    indicators.ensureCapacity(i);
    for(j = 0; j < i; j++) {
      indicators.addElement( Indicator.load(in) );
    }
  }
  
  /**
   * Turns saved ids back into references. Call this after both armies are loaded, since it reads
   * the enemy's units. A unit's targetUid is the saved uid of its target, negative for none.
   */
  public final void relinkTargets() {
    Army enemy = GameState.currentScene.rightSide == this ? GameState.currentScene.leftSide : GameState.currentScene.rightSide;
    int i;
    CombatUnit tmp;
    CombatUnit tmp2;
    int j;
    for(i = units.size(); --i >= 0; ) {
      tmp = (CombatUnit)units.elementAt(i);
      if ( tmp.targetUid >= 0 ) {
        // Stops at the first match from the end. A unit whose uid matches nothing keeps its
        // current target.
        for(j=enemy.units.size(); --j>=0; ) {
          tmp2 = (CombatUnit)enemy.units.elementAt(j);
          if ( tmp.targetUid == tmp2.uid ) {
            tmp.target = tmp2;
            break;
          }
        }
      }
    }
    // Leaves preferredTarget null, as load set it, when no enemy unit has the saved id.
    if ( targetId >= 0 ) {
      // With no break here, duplicate uids leave the lowest-indexed match.
      for(j=enemy.units.size(); --j>=0; ) {
        tmp2 = (CombatUnit)enemy.units.elementAt(j);
        if ( tmp2.uid == targetId ) {
          preferredTarget = tmp2;
        }
      }
    }
  }
}
