/*
 * Short-lived visual effects (frame animations, debris pieces and number popups) add themselves to
 * the current level's overlays list when created and remove themselves when they die. update ages
 * each effect by 30 per call and, depending on kind, advances its frame, moves it while moveTime
 * lasts, or ends it after a set age. paint draws each kind on one layer only. State is saved and
 * loaded after the base object's fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effect extends GameObject {
    /**
     * The frame index for most kinds and the shown number for popups. update advances it until it
     * reaches sprite field 2.
     */
    private int hits;
    private int colorIndex;
    public int sprite;
    /**
     * Time since the last frame step, or since creation for kinds 2 and 4.
     */
    private int age;
    /**
     * Set by the factories as 0 pickup, 1 bonus, 2 debris, 3 marker or 4 popup; it selects the
     * timing in update and the layer in paint.
     */
    private int kind;

    public static Effect createPickup(int wx, int wy, boolean powerUp) {
        Effect pe = new Effect(wx, wy, 0);
        pe.sprite = 48;
        if (powerUp) {
            pe.sprite++;
        }
        pe.colorIndex = MathUtil.random(Gfx.getSpriteField(pe.sprite, 3));
        return pe;
    }

    public static Effect createBonus(int wx, int wy, boolean powerUp) {
        Effect pe = new Effect(wx, wy, 1);

        pe.sprite = 52;
        if (powerUp)
            pe.sprite++;
        pe.colorIndex = MathUtil.random(Gfx.getSpriteField(pe.sprite, 3));

        return pe;
    }

    public static Effect createMarker(int wx, int wy) {
        Effect pe = new Effect(wx, wy, 3);

        pe.sprite = MathUtil.randomInt(58, 59);

        return pe;
    }

    /**
     * sprite holds the text colour that paint passes to drawText. Since age passes 750 on the 26th
     * update, the popup lasts 26 calls.
     */
    public static Effect createPopup(int wx, int wy, int value, boolean positive) {
        Effect pe = new Effect(wx, wy, 4);

        if (positive)
            pe.sprite = 16711680;
        else
            pe.sprite = 255;

        pe.moveTime = 100;
        pe.hits = value;
        pe.speed = 0;

        return pe;
    }

    /**
     * Spawns four pieces at the unit, each with its own 90-wide band of setSpeed values and its
     * own frame and colorIndex pair. The constructor registers each piece, so the local only
     * configures them.
     */
    public static void spawnDebris(CombatUnit unit, boolean winner) {
        int sprite = 56;
        if (winner)
            sprite++;

        Effect Effect;

        Effect = new Effect(unit.x, unit.y, 2);
        Effect.sprite = sprite;
        Effect.hits = 0;
        Effect.colorIndex = 0;
        Effect.moveTime = MathUtil.randomInt(250, 500);
        Effect.setSpeed(MathUtil.randomInt(0, 90));

        Effect = new Effect(unit.x, unit.y, 2);
        Effect.sprite = sprite;
        Effect.hits = 1;
        Effect.colorIndex = 0;
        Effect.moveTime = MathUtil.randomInt(250, 500);
        Effect.setSpeed(MathUtil.randomInt(90, 180));

        Effect = new Effect(unit.x, unit.y, 2);
        Effect.sprite = sprite;
        Effect.hits = 1;
        Effect.colorIndex = 1;
        Effect.moveTime = MathUtil.randomInt(250, 500);
        Effect.setSpeed(MathUtil.randomInt(180, 270));

        Effect = new Effect(unit.x, unit.y, 2);
        Effect.sprite = sprite;
        Effect.hits = 0;
        Effect.colorIndex = 1;
        Effect.moveTime = MathUtil.randomInt(250, 500);
        Effect.setSpeed(MathUtil.randomInt(270, 360));
    }

    private Effect(int wx, int wy, int kind) {
        this.x = wx;
        this.y = wy;
        this.hits = 0;
        this.age = 0;

        this.kind = kind;

        GameState.currentScene.level.overlays.addElement(this);
    }

    /**
     * Used only by loadEffect, and does not add the effect to overlays.
     */
    private Effect() {
    }

    public final void update() {
        this.age += 30;
        boolean frameDue = false;

        // Kinds 0, 1 and 3 step a frame every 1500, 3000 and 150 of age. Kind 2 never steps and
        // dies past 30000. Kind 4 only moves.
        switch (this.kind) {
            case 0:
                frameDue = (this.age >= 1500);
                break;
            case 1:
                frameDue = (this.age >= 3000);
                break;
            case 2:
                if (this.age > 30000) {
                    die();
                    return;
                }
                break;
            case 3:
                frameDue = (this.age >= 150);
                break;
            case 4:
                moveStep();

                if (this.age > 750)
                    die();
                return;
        }

        // Example: a marker whose sprite field 2 is 4 dies after four steps, or 600 of age.
        if (frameDue) {
            this.hits++;
            this.age = 0;

            if (this.hits >= Gfx.getSpriteField(this.sprite, 2))
                die();
        }

        if (this.moveTime > 0) {
            // time reduces to moveTime itself: the step is 5% of it, at least 5 a frame; e.g.
            // moveTime 400 gives 20.
            int time = 250 - this.moveTime;
            time = Math.abs(250 - time);

            if (this.moveTime > 0) {
                this.moveTime -= Math.max(5, time * 5 / 100);

                if (this.moveTime < 0)
                    this.moveTime = 0;
            } else {
                this.moveTime += Math.max(5, time * 5 / 100);

                if (this.moveTime > 0)
                    this.moveTime = 0;
            }

            moveStep();
        }
    }

    /**
     * Popups always pass, because their sprite field holds a colour rather than a sprite.
     */
    public final boolean isOnScreen(int vx, int vy, int sprite) {
        if (this.kind == 4)
            return true;
        return super.isOnScreen(vx, vy, sprite);
    }

    /**
     * x and y are divided by 100 and made relative to the view origin.
     */
    public final void paint(Graphics g, int vx, int vy, int layer) {
        int wx = this.x / 100;
        int wy = this.y / 100;
        vx = wx - vx;
        vy = wy - vy;

        if (isOnScreen(vx, vy, this.sprite)) {
            switch (this.kind) {
                case 1:
                case 0:
                    if (layer == 1)
                        Gfx.drawFrame(g, vx, vy, this.sprite, Gfx.packFrame(this.hits, this.colorIndex));
                    break;
                case 2:
                    if (layer == 2)
                        Gfx.drawFrame(g, vx, vy, this.sprite, Gfx.packFrame(this.hits, this.colorIndex));
                    break;
                case 3:
                    if (layer == 3)
                        Gfx.drawFrame(g, vx, vy, this.sprite, Gfx.packFrame(this.hits, this.colorIndex));
                    break;
                case 4:
                    if (layer == 3) {
                        int cint = Gfx.getColor(28);
                        Gfx.drawText(g, vx, vy, (new StringBuffer()).append(this.hits).toString(), 0, 65, 1, this.sprite, cint);
                    }
                    break;
            }
        }
    }

    public final void die() {
        super.die();

        GameState.currentScene.level.overlays.removeElement(this);
    }

    /**
     * The field order must match readState.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeInt(this.hits);
        out.writeInt(this.colorIndex);
        out.writeInt(this.sprite);
        out.writeInt(this.age);
        out.writeInt(this.kind);
    }

    protected final void readState(DataInputStream in) throws IOException {
        super.readState(in);

        this.hits = in.readInt();
        this.colorIndex = in.readInt();
        this.sprite = in.readInt();
        this.age = in.readInt();
        this.kind = in.readInt();
    }

    /**
     * The loaded effect is not added to overlays here.
     */
    public static Effect loadEffect(DataInputStream in) throws IOException {
        Effect pe = new Effect();
        pe.readState(in);

        return pe;
    }
}
