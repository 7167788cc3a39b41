/*
 * Base for a battle screen that holds the two armies, the map and the current side, and gives
 * subclasses that implement update and paint a set of shared helpers. A message cursor, a side
 * panel and a bottom target strip each ease toward a target position by a fixed fraction per call,
 * and each reports when it arrives, so callers can step through phases. buildTargets casts a
 * firing line from a unit and lays out one bar per enemy or obstacle it crosses. The strip paints
 * those bars and a sweeping marker, and pickTarget reads which bar the marker is over. Scene state
 * is saved and restored in a fixed field order through the storage slot given by getStoreId.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BattleScene {
    public static CombatUnit pickupUnit;
    public int phase;
    public Army leftSide;
    public Army rightSide;
    /**
     * Compared by reference with leftSide to find the opposing army and to choose the side the
     * panel sits on.
     */
    public Army currentSide;
    public GameMap level;
    protected boolean started = false;
    protected boolean finished = false;
    protected boolean visible = false;
    protected boolean blocked = false;
    protected boolean locked = false;
    protected boolean dragging = false;
    protected boolean active = false;
    public boolean enabled = true;
    private boolean alarmStarted = false;
    protected int stage;
    public static boolean paused = false;
    protected static int frameCount = 0;
    /**
     * Bars built by buildTargets. A bar's y and height act as its horizontal start and width in
     * screen pixels along the strip, and value is a squared distance.
     */
    public Vector targets;
    /**
     * Reset to 0 by buildTargets. pickTarget and sweepMarkerX both fold it at 1200.
     */
    public int animTime;
    public int columns;
    private int scrollTarget;
    public int scrollOffset;
    private int cursorX;
    protected int cursorY;
    private int cursorStartX;
    private int cursorStartY;
    private int cursorTargetX;
    protected int cursorTargetY;
    public int panelX = 0;
    public int panelY = 0;
    private int panelTargetX = 0;
    private int panelTargetY = 0;
    protected int lastCell;
    public int alarmTime = 0;
    /**
     * Scratch space for paintOffscreenMarker, holding one candidate point per view edge in the
     * order top, right, bottom, left. It is overwritten on every call, and an x of
     * Integer.MAX_VALUE marks an edge that is not crossed.
     */
    private int[][] edgePoints = new int[4][2];

    /**
     * Requests the images and sounds that this scene's methods draw and play, for example 30 and
     * 31 for the strip and 34 and 46 for off-screen markers.
     */
    public void initGame() {
        Gfx.requestImagesByMask(2, true);
        GameMap.levelIds = new int[]{MathUtil.randomInt(20, 27), MathUtil.randomInt(20, 27)};
        CombatUnit.initFlags();
        Gfx.requestImage(29, true);
        Gfx.requestImage(36, true);
        Gfx.requestImage(37, true);
        Gfx.requestImage(38, true);
        Gfx.requestImage(39, true);
        Gfx.requestImage(47, true);
        Indicator.initAssets();
        Gfx.requestImage(28, true);
        Gfx.requestImage(48, true);
        Gfx.requestImage(49, true);
        Gfx.requestImage(50, true);
        Gfx.requestImage(51, true);
        Gfx.requestImage(52, true);
        Gfx.requestImage(53, true);
        Gfx.requestImage(54, true);
        Gfx.requestImage(55, true);
        Gfx.requestImage(56, true);
        Gfx.requestImage(57, true);
        Gfx.requestImage(58, true);
        Gfx.requestImage(59, true);
        Gfx.requestImage(31, true);
        Gfx.requestImage(30, true);
        Gfx.requestImage(32, true);
        Gfx.requestImage(33, true);
        Gfx.requestImage(34, true);
        Gfx.requestImage(35, true);
        Gfx.requestImage(40, true);
        Gfx.requestImage(43, true);
        Gfx.requestImage(44, true);
        Gfx.requestImage(46, true);
        SoundManager.requestSound(1);
        SoundManager.requestSound(2);
        SoundManager.requestSound(3);
    }

    public BattleScene() {
        GameState.inGame = true;
        Indicator.resetTypes();
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public void onEnter() {
    }

    public void onUnitDestroyed(CombatUnit u) { }

    /**
     * The default passes only the key code to the map; released and repeat are ignored here.
     */
    public boolean handleKey(int keyCode, boolean released, boolean repeat) {
        return level.handleKey(keyCode);
    }

    /**
     * Returns the bar under the sweep marker, scanning from the last bar so a later bar wins where
     * spans overlap, and sets its rank from how close the marker is to the bar's centre. With no
     * bars, or none hit, it returns a new bar with no target whose value follows the sweep timing.
     */
    public final Bar pickTarget() {
        if (targets != null) {
            int sel = sweepMarkerX();
            int i = targets.size();
            while (--i >= 0) {
                Bar b = (Bar) targets.elementAt(i);
                if (sel >= b.y && sel <= b.y + b.height) {
                    int pos = sel - b.y;
                    int half = b.height >> 1;
                    // pos becomes the distance from the nearer edge, so rank runs from 25 at an
                    // edge to 65 at the centre. Example: height 40 and a marker 30 in give pos 10,
                    // which is 50%, so rank is 25 + 20 = 45.
                    if (pos > half) {
                        pos = half - (pos - half);
                    }
                    b.rank = pos * 100 / half;
                    b.rank = 25 + b.rank * 40 / 100;
                    b.rank = Math.min(Math.max(b.rank, 25), 65);
                    return b;
                }
            }
        }
        // The fallback value is a triangle wave over animTime that peaks at 1200, scaled to 30% of
        // the level width and then squared, like the squared distances buildTargets stores. Level
        // width 1000 and animTime 600 give 15000, squared to 225000000.
        Bar b = new Bar();
        int dur = 1200;
        int t = animTime;
        if (t >= dur) { t = dur - (t - dur); }
        int pct = t * 100 / dur;
        long max = GameState.currentScene.level.width * 30 / 100 * 100;
        long v = max * pct / 100L; v *= v;
        b.value = v; b.rank = 0; return b;
    }

    // animTime runs up to twice the duration: the marker sweeps right, then back left
    private int sweepMarkerX() {
        int cellW = Gfx.getSpriteWidth(31);
        int margin = Gfx.getSpriteWidth(30);
        int w = columns * cellW;
        // cx is the left end of the cell row, since the strip is centred with a cap of width
        // margin on each side.
        int cx = (Gfx.viewWidth - (margin * 2 + columns * cellW)) / 2;
        cx += margin;
        int dur = 1200;
        int t = animTime;
        if (t >= dur) { t = t - dur; }
        w = w * (t * 100 / dur) / 100;
        // Example: 10 cells of width 8 make an 80-wide row. animTime 300 puts the marker 20 right
        // of cx; animTime 1500 folds to 300 and puts it 60 right, so it is moving left.
        if (animTime >= dur) { cx = cx + (columns * cellW - w); }
        else { cx += w; }
        return cx;
    }

    /**
     * Sets up the message cursor's slide. With fromTop it starts one sprite-0 height above the
     * view at the horizontal centre and aims for the view centre. Otherwise it starts at the
     * centre and aims one sprite-0 height past the bottom. paintMessage centres its box on this
     * cursor.
     */
    protected final void resetCursor(boolean fromTop) {
        if (fromTop) {
            cursorX = cursorStartX = (Gfx.viewWidth >> 1);
            cursorStartY = 0;
            cursorY = 0; cursorY -= Gfx.getSpriteHeight(0); cursorStartY -= Gfx.getSpriteHeight(0);
            cursorTargetX = cursorX; cursorTargetY = (Gfx.viewHeight >> 1);
        } else {
            cursorX = cursorStartX = (Gfx.viewWidth >> 1); cursorY = cursorStartY = (Gfx.viewHeight >> 1);
            cursorTargetX = cursorX; cursorTargetY = Gfx.viewHeight; cursorTargetY += Gfx.getSpriteHeight(0);
        }

    }

    /**
     * Each call moves each axis by 20% of the remaining gap, at least 2, clamped so it never
     * passes the target. A gap of 100 moves 20, and a gap of 1 lands exactly. Returns true once
     * both axes have arrived.
     */
    protected final boolean moveCursor() {
        int dx = Math.max(2, Math.abs(cursorTargetX - cursorX) * 20 / 100);
        int dy = Math.max(2, Math.abs(cursorTargetY - cursorY) * 20 / 100);
        if (cursorTargetX != cursorX) {
            if (cursorTargetX > cursorX) { cursorX += dx; if (cursorTargetX < cursorX) { cursorX = cursorTargetX; } }
            else if (cursorX > cursorTargetX) { cursorX -= dx; if (cursorTargetX > cursorX) { cursorX = cursorTargetX; } }
        }
        if (cursorTargetY != cursorY) {
            if (cursorTargetY > cursorY) { cursorY += dy; if (cursorTargetY < cursorY) { cursorY = cursorTargetY; } }
            else if (cursorY > cursorTargetY) { cursorY -= dy; if (cursorTargetY > cursorY) { cursorY = cursorTargetY; } }
        }
        return cursorY == cursorTargetY && cursorX == cursorTargetX;

    }

    /**
     * Casts a segment of length range from the unit along turretAngle + speed, and adds a bar for
     * each enemy unit or map obstacle that is within range and whose shape the segment crosses.
     * Obstacle bars carry no target. distanceTo's result is compared with range squared, so it
     * acts as a squared distance and is stored as value.
     */
    public final void buildTargets(CombatUnit u) {
        int steps = u.turretAngle + u.speed;
        long range = CombatUnit.getRange();
        Vector list = new Vector();
        Army enemy = (currentSide == leftSide) ? rightSide : leftSide;

        int sx = u.x, sy = u.y;
        // rotate turns the offset (0, -range) by steps, giving the segment's end relative to the
        // unit.
        int[] r = MathUtil.rotate(0, -((int)range), steps);
        int ex = sx + r[0], ey = sy + r[1];
        long max2 = range * range;

        int i = enemy.units.size();
        while (--i >= 0) {
            CombatUnit t = (CombatUnit) enemy.units.elementAt(i);
            long d2 = u.distanceTo(t);
            if (d2 <= max2 && Collision.clipSegment(sx, sy, ex, ey, t, t.speed + t.turretAngle)) {
                Bar b = new Bar();
                b.setTarget(t);
                b.value = d2;
                list.addElement(b);
            }
        }

        i = level.obstacles.size();
        while (--i >= 0) {
            ObstacleEntity se = (ObstacleEntity) level.obstacles.elementAt(i);
            long d2 = u.distanceTo(se);
            if (d2 <= max2 && Collision.clipSegment(sx, sy, ex, ey, se, se.speed)) {
                Bar b = new Bar();
                b.value = d2;
                list.addElement(b);
            }
        }

        // The strip fills the view minus two caps and 10 pixels on each side, in whole cells.
        // Example: view 240, cap 10 and cell 8 give 200 / 8 = 25 columns.
        int cell = Gfx.getSpriteWidth(31);
        int edge = Gfx.getSpriteWidth(30);
        int w = Gfx.viewWidth - 2 * (edge + 10);
        columns = w / cell;
        Bar.layoutBars(list, columns * cell);
        // Resetting animTime restarts the sweep at the left. scrollTarget raises the strip by the
        // cell height plus sprite 1's height, and moveScroll eases scrollOffset up to it.
        targets = list;
        animTime = 0;
        scrollTarget = Gfx.getSpriteHeight(31) + Gfx.getSpriteHeight(1);
        scrollOffset = 0;

    }

    /**
     * Draws the strip one cell height below the view bottom, raised by scrollOffset. While the map
     * has a pending focus, it redraws each bar's span with frames 16 and 17 under a clip, then
     * draws an icon at the bar's centre and markers at both ends. The sweep marker is drawn last.
     */
    protected final void paintTargets(Graphics g) {
        int edge = Gfx.getSpriteWidth(30);
        int cell = Gfx.getSpriteWidth(31);
        int blockW = columns * cell + edge * 2;
        int x = (Gfx.viewWidth - blockW) / 2;
        int y = Gfx.viewHeight + Gfx.getSpriteHeight(31) - scrollOffset;
        Gfx.drawFrame(g, x, y, 30, 0);
        int startX = x + edge;
        x = startX;

        for (int i = 0; i < columns; ++i) { Gfx.drawFrame(g, x, y, 31, 0); x += cell; }
        Gfx.drawFrame(g, x, y, 30, 1);
        if (targets != null && level.pendingFocus != null) {
            int i = targets.size();
            for (int k = 0; k < i; ++k) {
                Bar b = (Bar) targets.elementAt(k);
                int w = b.height;
                int bx = b.y;
                int by = y - Gfx.getSpriteHeight(31);
                // The clip limits the redrawn strip to the bar's span and to the cell height above
                // y.
                g.setClip(bx, by, w, Gfx.getSpriteHeight(31));
                int sx = startX - edge;
                Gfx.drawFrame(g, bx, y, 30, 16);
                sx += edge;

                for (int j = 0; j < columns; ++j) { Gfx.drawFrame(g, sx, y, 31, 16); sx += cell; }
                Gfx.drawFrame(g, sx, y, 30, 17);
                Gfx.drawFrame(g, bx + (w >> 1), by + 1, 33, Gfx.packFrame(this.currentSide.side, 0));
                // Restoring the view clip before the end markers keeps them from being cut at the
                // bar edges they sit on.
                Gfx.setViewClip(g);
                Gfx.drawFrame(g, bx, by + (Gfx.getSpriteHeight(31) >> 1) - 2, 35, Gfx.packFrame(this.currentSide.side, 0));
                Gfx.drawFrame(g, bx + w, by + (Gfx.getSpriteHeight(31) >> 1) - 2, 35, Gfx.packFrame(this.currentSide.side, 0));
            }
        }

        Gfx.drawFrame(g, sweepMarkerX(), y - (Gfx.getSpriteHeight(31) >> 1) - 2, 32, Gfx.packFrame(0, this.currentSide.side));
    }

    /**
     * Setting scrollTarget to 0 makes moveScroll lower the strip back to its starting offset;
     * resetSelection also moves it there at once.
     */
    public final void resetSelection() { scrollOffset = 0; scrollTarget = 0; }
    public final void resetScrollTarget() { scrollTarget = 0; }
    /**
     * Aims the panel at the top centre. A panel still at (0, 0), never placed, jumps there instead
     * of easing.
     */
    protected final void initPanel() { panelTargetX = (Gfx.viewWidth >> 1); panelTargetY = 2; if (panelX == 0 && panelY == 0) { panelX = panelTargetX; panelY = panelTargetY; } }
    /**
     * Aims the panel at the left edge for the left side and at the right edge otherwise, inset by
     * half its width because panelX is its centre.
     */
    protected final void placePanel() { if (currentSide == leftSide) { panelTargetX = getPanelWidth() >> 1; panelTargetY = 2; } else { panelTargetX = Gfx.viewWidth - (getPanelWidth() >> 1); panelTargetY = 2; } }

    /**
     * Steps 20% of the gap per axis, at least 1, which never exceeds the gap, so no clamp is
     * needed. Unlike moveScroll, it returns true only on a call that finds the panel already in
     * place, so the call that arrives still returns false.
     */
    protected final boolean movePanel() {
        if (panelTargetX == panelX && panelTargetY == panelY) return true;
        int dx, dy;
        dx = Math.max(1, Math.abs(panelTargetX - panelX) * 20 / 100);
        dy = Math.max(1, Math.abs(panelTargetY - panelY) * 20 / 100);
        if (panelTargetX > panelX) panelX += dx; else if (panelTargetX < panelX) panelX -= dx;
        if (panelTargetY > panelY) panelY += dy; else if (panelTargetY < panelY) panelY -= dy;
        return false;
    }

    /**
     * Uses the same 20% easing with a minimum of 1, but reports arrival on the call that reaches
     * the target; a gap of 36 first moves 7.
     */
    protected final boolean moveScroll() {
        if (scrollTarget != scrollOffset) {
            int d = Math.max(1, Math.abs(scrollTarget - scrollOffset) * 20 / 100);
            if (scrollTarget >= scrollOffset) scrollOffset += d; else scrollOffset -= d;
        }
        return scrollTarget == scrollOffset;
    }

    /**
     * Subclasses return a frame of sprite 1 to show at the bottom right; -1 falls back to sprite
     * 40.
     */
    public int getIconIndex() { return -1; }
    /**
     * The bottom right shows sprite 40 (frame 1 while the map state is 0, 1 or 3, frame 0
     * otherwise) unless getIconIndex gives a frame of sprite 1. The bottom left always gets sprite
     * 1, frame 2.
     */
    public final void paintHud(Graphics g) {
        int sx = Gfx.viewWidth - Gfx.getSpriteWidth(1);

        int icon = getIconIndex();
        if (icon == -1) {
            GameMap m = this.level;
            int idx = 0;
            switch (m.state) {
                case 0:
                case 1:
                case 3:
                    idx = 1;
                    break;
            }

            Gfx.drawFrame(g, sx, Gfx.viewHeight, 40, idx);
        } else {
            Gfx.drawFrame(g, sx, Gfx.viewHeight, 1, icon);
        }

        Gfx.drawFrame(g, 0, Gfx.viewHeight, 1, 2);
    }

    /**
     * Overwrites the save slot with the current state, deleting the old one only once the state is
     * written; any failure is ignored, so a save can silently not happen.
     */
    public final void saveSlot() {
        try { writeState(MathUtil.openOutput(getStoreId()));
            if (MathUtil.hasRecord(getStoreId())) MathUtil.deleteSlot(getStoreId()); MathUtil.closeStore(); }
        catch (Throwable ignored) {}
    }

    public final boolean tryLoadSlot() {
        // Loading only runs while GameState.loadSavedGame is set; returns false with no slot or
        // on any error.
        try { if (!GameState.loadSavedGame) return false; if (!MathUtil.hasRecord(getStoreId())) return false;
            readState(MathUtil.openInput(getStoreId())); return true; }
        catch (Throwable ignored) { return false; }
    }

    public abstract int getStoreId();
    public abstract int getPanelWidth();
    /**
     * Writes phase, ten flags, seventeen ints, then a bar count and each bar, and readState
     * repeats this order exactly, so a field added to one must go in the same place in the other.
     * paused and frameCount are static, so restoring them affects the whole class. Null targets is
     * written as a count of 0.
     */
    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(phase);
        out.writeBoolean(started); out.writeBoolean(finished); out.writeBoolean(visible); out.writeBoolean(blocked); out.writeBoolean(locked); out.writeBoolean(dragging); out.writeBoolean(active); out.writeBoolean(paused); out.writeBoolean(enabled); out.writeBoolean(alarmStarted);
        out.writeInt(stage); out.writeInt(frameCount); out.writeInt(animTime); out.writeInt(columns); out.writeInt(scrollTarget); out.writeInt(scrollOffset); out.writeInt(cursorX); out.writeInt(cursorY); out.writeInt(cursorStartX); out.writeInt(cursorStartY); out.writeInt(cursorTargetX); out.writeInt(cursorTargetY); out.writeInt(panelX); out.writeInt(panelY); out.writeInt(panelTargetX); out.writeInt(panelTargetY); out.writeInt(lastCell);
        if (targets != null) { int i = targets.size(); out.writeInt(i); for (int j = 0; j < i; ++j) { ((Bar) targets.elementAt(j)).save(out); } } else { out.writeInt(0); }
    }

    /**
     * A count of 0 leaves targets null, so a saved empty list loads as null. An existing list is
     * cleared and refilled in place.
     */
    public void readState(DataInputStream in) throws IOException {
        phase = in.readInt();
        started = in.readBoolean(); finished = in.readBoolean(); visible = in.readBoolean(); blocked = in.readBoolean(); locked = in.readBoolean(); dragging = in.readBoolean(); active = in.readBoolean(); paused = in.readBoolean(); enabled = in.readBoolean(); alarmStarted = in.readBoolean();
        stage = in.readInt(); frameCount = in.readInt(); animTime = in.readInt(); columns = in.readInt(); scrollTarget = in.readInt(); scrollOffset = in.readInt(); cursorX = in.readInt(); cursorY = in.readInt(); cursorStartX = in.readInt(); cursorStartY = in.readInt(); cursorTargetX = in.readInt(); cursorTargetY = in.readInt(); panelX = in.readInt(); panelY = in.readInt(); panelTargetX = in.readInt(); panelTargetY = in.readInt(); lastCell = in.readInt();
        int c = in.readInt(); if (c > 0) { if (targets != null) { targets.removeAllElements(); targets.ensureCapacity(c); } else { targets = new Vector(c); } for (int i = 0; i < c; ++i) { targets.addElement(Bar.load(in)); } } else { targets = null; }
    }

    /**
     * Searches the right army and then the left, each from the end, and returns the first unit
     * with that uid, or null. If both sides hold the same id, the right side's unit is returned.
     */
    public final CombatUnit findUnitById(int id) {
        int i = rightSide.units.size();
        while (--i >= 0) { CombatUnit ge = (CombatUnit) rightSide.units.elementAt(i); if (ge.uid == id) return ge; }
        i = leftSide.units.size();
        while (--i >= 0) { CombatUnit ge = (CombatUnit) leftSide.units.elementAt(i); if (ge.uid == id) return ge; }
        return null;
    }

    public int getLeftMargin() { return 0; }
    public int getTopMargin() { return 0; }

    /**
     * While the focused unit moves, one of two loops plays depending on whether its damping is
     * positive; the other is stopped so only one runs.
     */
    public final void updateSound() {
        if (level.focus != null && level.focus.moveTime != 0) {
            if (level.focus.damping > 0) { if (SoundManager.isPlaying(5)) SoundManager.stopSound(5); if (!SoundManager.isPlaying(6)) SoundManager.playSound(6); }
            else { if (SoundManager.isPlaying(6)) SoundManager.stopSound(6); if (!SoundManager.isPlaying(5)) SoundManager.playSound(5); }
        } else {
            // With no focus, or a focus that is not moving, both loops stop.
            if (SoundManager.isPlaying(5)) SoundManager.stopSound(5);
            if (SoundManager.isPlaying(6)) SoundManager.stopSound(6);
        }
    }

    /**
     * Counts alarmTime down by 30 per call. While it is 0 or more, sound 12 plays once first, then
     * sound 7 is started again whenever neither sound is playing. Once alarmTime goes negative,
     * sound 7 stops and alarmStarted is cleared, so the next alarm opens with sound 12 again.
     * Example: alarmTime 90 gives three active calls (60, 30, 0) and stops on the fourth.
     */
    public final void updateAlarm() {
        alarmTime -= 30;
        if (alarmTime >= 0) {
            if (SoundManager.isPlaying(12) || SoundManager.isPlaying(7)) return;
            if (!alarmStarted) { alarmStarted = true; SoundManager.playSound(12); return; }
            SoundManager.playSound(7);
        } else {
            if (SoundManager.isPlaying(7)) SoundManager.stopSound(7);
            alarmStarted = false;
        }

    }

    /**
     * Marks each unit of the opposing army and each crate at the view edge, using positions
     * divided by 100. paintOffscreenMarker draws nothing for objects inside the view.
     */
    public final void paintUnits(Graphics g) {
        Army enemy = (currentSide == leftSide) ? rightSide : leftSide;
        int i = enemy.units.size();

        for (int k = 0; k < i; ++k) { GameObject ge = (GameObject) enemy.units.elementAt(k);
            paintOffscreenMarker(ge.x / 100, ge.y / 100, g, 34, Gfx.packFrame(0, enemy.side)); }

        i = level.crates.size();

        for (int k = 0; k < i; ++k) { Reinforcement rf = (Reinforcement) level.crates.elementAt(k);
            paintOffscreenMarker(rf.x / 100, rf.y / 100, g, 46, 0); }

    }

    /**
     * Treats viewX, viewY as the view centre and shrinks the view by half the sprite on each side.
     * For each edge the object lies beyond, it finds by similar triangles where the line from the
     * centre to the object crosses that edge. The crossing nearest the centre is the one the line
     * meets first, and the marker is drawn there after subtracting offsetX, offsetY. An object
     * inside all four edges yields no crossing and no marker.
     */
    private void paintOffscreenMarker(int wx, int wy, Graphics g, int sprite, int frame) {
        Camera cam = level.camera;
        int dx = wx - cam.viewX;
        int dy = wy - cam.viewY;
        int dw = Gfx.viewWidth;
        int dh = Gfx.viewHeight;
        int sw = Gfx.getSpriteWidth(sprite);
        int sh = Gfx.getSpriteHeight(sprite);
        // Subtraction binds tighter than the shift, so this is (dw - sw) / 2.
        int bw = dw - sw >> 1;
        int bh = dh - sh >> 1;

        if (wy <= cam.viewY - bh) {
            this.edgePoints[0][0] = cam.viewX + ((dy != 0) ? (-bh * dx / dy) : 0);
            this.edgePoints[0][1] = cam.viewY - bh;
        } else {
            this.edgePoints[0][0] = Integer.MAX_VALUE;
        }
        if (wx >= cam.viewX + bw) {
            this.edgePoints[1][0] = cam.viewX + bw;
            // Example: with bw 112, an object 224 right and 56 down gives a right-edge point 112
            // right and 112 * 56 / 224 = 28 down.
            this.edgePoints[1][1] = cam.viewY + ((dx != 0) ? (bw * dy / dx) : 0);
        } else {
            this.edgePoints[1][0] = Integer.MAX_VALUE;
        }
        if (wy >= cam.viewY + bh) {
            this.edgePoints[2][0] = cam.viewX + ((dy != 0) ? (bh * dx / dy) : 0);
            this.edgePoints[2][1] = cam.viewY + bh;
        } else {
            this.edgePoints[2][0] = Integer.MAX_VALUE;
        }
        if (wx <= cam.viewX - bw) {
            this.edgePoints[3][0] = cam.viewX - bw;
            this.edgePoints[3][1] = cam.viewY + ((dx != 0) ? (-bw * dy / dx) : 0);
        } else {
            this.edgePoints[3][0] = Integer.MAX_VALUE;
        }
        long min = Long.MAX_VALUE;
        int best = -1;
        for (int i = 0; i < 4; ++i) {
            if (this.edgePoints[i][0] != Integer.MAX_VALUE) {
                long ex = (this.edgePoints[i][0] - cam.viewX);
                long ey = (this.edgePoints[i][1] - cam.viewY);
                long o = ex * ex + ey * ey;
                // Because of <=, a tie at a corner goes to the later edge.
                if (o <= min) {
                    min = o;
                    best = i;
                }
            }
        }
        if (best >= 0) {
            Gfx.drawFrame(g, this.edgePoints[best][0] - cam.offsetX, this.edgePoints[best][1] - cam.offsetY, sprite, frame);
        }
    }
    public void onShotScored(int type, CombatUnit p) { }

    /**
     * Draws a box centred on the cursor, with text in colour 12 and sub below it in colours 24 +
     * colorIdx and 26 + colorIdx, or colour 12 when colorIdx is negative. Moving the cursor with
     * moveCursor slides the box.
     */
    public final void paintMessage(Graphics g, String text, String sub, int colorIdx) {
        int frameW = Gfx.getFrameWidth(2, 0);
        int frameH = Gfx.getFrameHeight(2, 0);

        int width = frameW * 3;
        // The width is 3 frame widths, or 5 when the view fits twice the 3-frame width. Example:
        // frame 40 and view 240 give 200, which wraps at 152 after 48 of padding.
        if (Gfx.viewWidth >= width << 1) width = frameW * 5;

        String[] l1 = Strings.wrapText(text, Gfx.getFont(1), width - 48);

        String[] l2 = Strings.wrapText(sub, Gfx.getFont(1), width - 48);

        // More than two lines in all widens the box by one more frame if the view has room, then
        // both texts are wrapped again.
        if ((l1.length + l2.length) > 2) {
            if (Gfx.viewWidth >= width + frameW) {
                width += frameW;
            }

            l1 = Strings.wrapText(text, Gfx.getFont(1), width - 48);
            l2 = Strings.wrapText(sub, Gfx.getFont(1), width - 48);
        }

        int h = Gfx.getFontHeight(1);
        int he = (l1.length + l2.length) * h;
        // The text block is centred vertically on cursorY; the frame adds frameH above it and half
        // of frameH below.
        int y = cursorY - (he / 2);

        RenderUtil.paintFrame(g, false, cursorX - width / 2, y - frameH, cursorX + width / 2, y + (l1.length + l2.length) * h + frameH / 2);

        for (int i = 0; i < l1.length; ++i) {
            Gfx.drawText(g, cursorX, y, l1[i], 1, 3, 0, Gfx.getColor(12), Gfx.getColor(12));
            y += h;
        }

        for (int i = 0; i < l2.length; ++i) {
            Gfx.drawText(g, cursorX, y, l2[i], 1, 3, 0, (colorIdx > -1) ? Gfx.getColor(24 + colorIdx) : Gfx.getColor(12), (colorIdx > -1) ? Gfx.getColor(26 + colorIdx) : Gfx.getColor(12));
            y += h;
        }
    }
}
