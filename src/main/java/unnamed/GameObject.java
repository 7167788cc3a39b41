/*
 * Keeps a world object registered in the current level's object list from construction until
 * removeFromWorld takes it out. Positions are in hundredths of a cell, so setPosition and getCell
 * convert by 100. Movement goes through startMove, which sets angle and move amount and then calls
 * moveStep; moveStep steps along the angle and, when box collision reports a hit, returns to
 * prevX/prevY and stops. pushNearby scans both sides' units and the obstacles and starts a move
 * away from this object whose strength falls with distance. readState and writeState share one
 * field order and must stay in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameObject {
    public int x;
    public int y;
    public int width;
    public int prevX;
    public int prevY;
    public int speed;
    public int angle;
    public int moveTime;
    public Vector boxes;
    public int cellCoords[];
    private int state;

    protected GameObject()
    {
        speed = 0;
        angle = 0;
        boxes = new Vector(2);
        cellCoords = new int[2];
        // Registration happens in the base constructor, so every subclass instance joins
        // level.objects before its own constructor body runs; currentScene and its level must
        // already exist.
        GameState.currentScene.level.objects.addElement(this);
    }

    public void onHit(GameObject with)
    {
    }

    public void handleContact(GameObject with)
    {
    }

    public void onEdgeHit()
    {
    }

    public void die()
    {
        removeFromWorld();
    }

    public final void moveAwayFrom(GameObject target)
    {
        if (GameState.currentScene.level.focus != this)
        {
            // Angle from the reference vector (0,-5000) to the target offset; adding 180 and
            // wrapping into 0..360 gives the opposite direction.
            int targetAngle = MathUtil.angleTo(0, -5000, target.x - x, target.y - y);
            startMove(MathUtil.wrap(targetAngle + 180, 0, 360), 62);
        }
    }

    protected void readState(DataInputStream is)
            throws IOException
    {
        // Reads in exactly the order writeState writes; adding or reordering a field must change
        // both methods.
        x = is.readInt();
        y = is.readInt();
        width = is.readInt();
        prevX = is.readInt();
        prevY = is.readInt();
        speed = is.readInt();
        angle = is.readInt();
        moveTime = is.readInt();
        state = is.readInt();
        // The trailing flag is true when the camera followed this object at save time, so
        // following is restored on load.
        if (is.readBoolean())
            GameState.currentScene.level.camera.follow(this, true);
    }

    public void writeState(DataOutputStream os)
            throws IOException
    {
        os.writeInt(x);
        os.writeInt(y);
        os.writeInt(width);
        os.writeInt(prevX);
        os.writeInt(prevY);
        os.writeInt(speed);
        os.writeInt(angle);
        os.writeInt(moveTime);
        os.writeInt(state);
        os.writeBoolean(GameState.currentScene.level.camera.followTarget == this);
    }

    public final void setPosition(int cx, int cy)
    {
        // Cell coordinates become position units; cell 3 gives 300.
        x = cx * 100;
        y = cy * 100;
    }

    public final void setSpeed(int s)
    {
        angle = speed = s;
    }

    public final long distanceTo(GameObject og)
    {
        return MathUtil.distance(x - og.x, y - og.y);
    }

    public int getRadius()
    {
        return 0;
    }

    public int[] getCell()
    {
        // Integer division maps position 250 to cell 2; the same array is overwritten on every
        // call, so a caller that keeps the values must copy them.
        cellCoords[0] = x / 100;
        cellCoords[1] = y / 100;
        return cellCoords;
    }

    public boolean isOnScreen(int px, int py, int spriteLib)
    {
        // Counts as visible when any part of the sprite-sized box centred on (px,py) overlaps the
        // view.
        int halfW = Gfx.getSpriteWidth(spriteLib) >> 1;
        int halfH = Gfx.getSpriteHeight(spriteLib) >> 1;
        return px + halfW >= 0 && px - halfW <= Gfx.viewWidth && py + halfH >= 0 && py - halfH <= Gfx.viewHeight;
    }

    public boolean isSolid()
    {
        return false;
    }

    // Moves along the current angle; a blocked move returns to the previous position.
    public final void moveStep()
    {
        if (moveTime != 0)
        {
            int dp = (moveTime * 100) / 100;
            int dx = ((dp) * MathUtil.cos(angle)) / 255;
            int dy = ((dp) * MathUtil.sin(angle)) / 255;
            x += dx;
            // Screen y grows downward, so a positive sine moves the object up.
            y -= dy;
            // prevX and prevY are not set in this method, so a blocked step returns to whatever
            // position was last stored there.
            if( Collision.resolveBoxCollision(this, GameState.currentScene.level))
            {
            	x = prevX;
            	y = prevY;
            	moveTime = 0;
            }
        }
    }

    public final void addBox(Margins l)
    {
        boxes.addElement(l);
    }

    public void removeFromWorld()
    {
        GameState.currentScene.level.objects.removeElement(this);
    }

    public final void startMove(int moveAngle, int moveTime)
    {
        this.moveTime = moveTime;
        this.angle = moveAngle;
        // The first step is taken immediately, not on the next update.
        moveStep();
    }

    // Pushes nearby objects away, weaker with distance.
    public final void pushNearby(int maxPush, int radiusPercent)
    {
        // Radius in position units; for example width 10 and 50% gives 500, squared to 250000
        // for comparison.
        long dist = GameState.currentScene.level.width * radiusPercent / 100 * 100;
        dist *= dist;
        pushList(GameState.currentScene.rightSide.units, maxPush, dist);
        pushList(GameState.currentScene.leftSide.units, maxPush, dist);
        pushList(GameState.currentScene.level.obstacles, maxPush, dist);
    }

    private void pushList(Vector list, int maxPush, long dist2)
    {
        int size = list.size();
        while (--size >= 0)
        {
            GameObject obj = (GameObject) list.elementAt(size);
            if (obj != this)
            {
                long distSq = distanceTo(obj);
                // Objects at zero distance are skipped, because no direction to them can be
                // computed.
                if (distSq < dist2 && distSq > 0L)
                {
                    // Push falls linearly with squared distance: half the radius squared gives
                    // half of maxPush.
                    int push = (maxPush * (100 - (int) ((distSq * 100L) / dist2))) / 100;
                    // The direction points from this object to obj, so obj moves away from this
                    // one.
                    int angle = MathUtil.angleTo(0, -5000, obj.x - x, obj.y - y);
                    // The push strength becomes obj's moveTime, which moveStep uses as the step
                    // length.
                    obj.startMove(angle, push);
                }
            }
        }
    }

    public final boolean collideWithOthers(boolean resolve, boolean fast, int fromIndex)
    {
        boolean col = false;
        if (isSolid())
        {
            Vector objs = GameState.currentScene.level.objects;
            int size = objs.size();
            // Scanning starts after fromIndex, so a caller that passes this object's own index
            // tests each pair only once.
            int i = fromIndex + 1;
            for (int l = size; i < l; i++)
            {
                GameObject obj = (GameObject) objs.elementAt(i);
                if (obj.isSolid())
                if (obj != this)
                if (resolve || !fast || !(obj instanceof Reinforcement))
                if (Collision.shapesOverlap(this, obj, resolve, false))
                {
                	col = true;
                    if (fast)
                        break;
                    Collision.shapesOverlap(this, obj, resolve, true);
                }
            }
        }
        return col;
    }
}
