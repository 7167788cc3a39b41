/*
 * Holds a bar tied to a combat unit and lays a list of bars out along a track across the view.
 * Each bar's value sets both where it sits and how big it is. layoutBars reorders the caller's
 * Vector and removes bars that have no target. load restores only targetId.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Bar {

  public CombatUnit target;
  public long value;
  public int y;
  public int height;
  public int targetId;
  public int rank;
  
  /**
   * A null unit stores targetId 0.
   */
  public final void setTarget( CombatUnit unit ) {
    target = unit;
    if ( unit != null ) {
      targetId = unit.uid;
    }
    else {
      targetId = 0;
    }
  }
  
  /**
   * Sizes run from 5% of span (i) up to 40% at value 0. scratch is value as a percentage of
   * reachSquared. Example: span 200 and scratch 50 give height 70 * 50 / 100 + 10 = 45 and y =
   * left + 78.
   */
  public static void layoutBars( Vector bars, int span ) {
    int i = span * 5 / 100;
    int j = span * 40 / 100 - i;
    long reach;
    long reachSquared = (reach = GameState.currentScene.level.width * 30 / 100 * 100) * reach;
    int iconWidth = Gfx.getSpriteWidth(30);
    // left edge of the track, past the icon
    int left = (Gfx.viewWidth - (iconWidth * 2 + span)) / 2 + iconWidth;
    Bar tmp;
    int n = bars.size();
    int scratch;
    while(--n >= 0) {
      tmp = ((Bar)bars.elementAt(n));
      scratch = (int)(tmp.value * 100L / reachSquared);
      tmp.height = j * (100 - scratch) / 100 + i;
      tmp.y = Math.max( left, left + span * scratch / 100 - (tmp.height >> 1) );
    }
    n = bars.size();
    scratch = 0;
    Bar tmp3;
    Bar tmp2;
    // Bubble sort by y. scratch returns to 0 after any swap, so passes repeat until one makes no
    // swap.
    while(scratch == 0) {
      scratch = 1;
      for(int s=0; s < n - 1; s++) {
        tmp2 = ((Bar)bars.elementAt(s));
        tmp3 = ((Bar)bars.elementAt(s+1));
        if ( tmp3.y < tmp2.y ) {
          scratch = 0;
          bars.setElementAt( tmp3, s + 0 );
          bars.setElementAt( tmp2, s + 1 );
        }
      }
    }
    // Each kept bar that comes after k removed ones is divided by k + 1, but never below i.
    n = 1;
    for(int idx=0; idx < bars.size(); idx++) {
      tmp2 = ((Bar)bars.elementAt(idx));
      if ( tmp2.target == null ) {
        n++;
        bars.removeElementAt(idx);
        idx--;
      }
      else {
        tmp2.height /= n;
        if ( tmp2.height < i ) {
          tmp2.height = i;
        }
      }
    }
    n = bars.size();
    // A bar that touches the previous one moves to 4 pixels past it and shrinks by the same
    // amount; these shifts cascade.
    for(int idx=1; idx < n; idx++) {
      tmp2 = ((Bar)bars.elementAt(idx - 1));
      tmp3 = ((Bar)bars.elementAt(idx));
      if ( tmp2.y + tmp2.height >= tmp3.y ) {
        int diff = tmp2.y + tmp2.height + 4 - tmp3.y;
        tmp3.y += diff;
        tmp3.height -= diff;
        if ( tmp3.height < i ) {
          tmp3.height = i;
        }
      }
    }
  }
  
  public final void save( DataOutputStream out ) throws IOException {
    out.writeLong( value );
    out.writeInt( y );
    out.writeInt( height );
    out.writeInt( targetId );
    out.writeInt( rank );
  }
  
  public static Bar load( DataInputStream in ) throws IOException {
    Bar tmp = new Bar();
    tmp.value = in.readLong();
    tmp.y = in.readInt();
    tmp.height = in.readInt();
    tmp.targetId = in.readInt();
    tmp.rank = in.readInt();
    return tmp;
  }
}
