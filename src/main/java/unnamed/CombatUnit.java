/*
 * Runs one armoured unit of an Army: positions are kept in hundredths of a pixel, and each update
 * decays its movement, animates its tracks, applies damping and runs a charge that ends by
 * launching a Missile. updateAi is a turn-based state machine: wait (0), choose a target (1),
 * drive toward it (2), swing the turret (3), wait out the charge (4) and done (5). setState writes
 * focus, pendingFocus, mode and camera into the shared GameState.currentScene.level, which update,
 * onHit and getCell read back. writeState and readState must keep the same field order; load fills
 * a bare instance through readState, which also reattaches missile weapons and target bars by uid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends GameObject
{
    /**
     * Turn-state code read by updateAi: 0 waiting, 1 choosing, 2 driving, 3 aiming, 4 firing, 5
     * done.
     */
    public int aiState;
    public CombatUnit target;
    /**
     * update adds 30 and then checks for 30 or more, resetting to 0 each time, so every aligned
     * moving tick steps the track frame.
     */
    private int tickCounter;
    public boolean charging;
    /**
     * Track animation frame, kept in 0..2 by wrapping in update, and added to the hull frame index
     * in paintHull.
     */
    private int frame;
    /**
     * Turret rotation in degrees relative to the hull heading in speed, wrapped to 0..359 by
     * executeCommand.
     */
    public int turretAngle;
    /**
     * 10000 is full health; update calls die on the first tick it is zero or below.
     */
    public int hitPoints;
    /**
     * Counts down 30 per update; while this unit holds focus or pendingFocus, each expiry spawns a
     * marker effect ahead of the hull.
     */
    private int reloadTimer;
    /**
     * Random identity that save data uses in place of object references; readState matches
     * missiles and bars against it.
     */
    public int uid;
    public boolean selected;
    /**
     * Uid of the saved target as read by readState.
     */
    public int targetUid;
    /**
     * Percentage added to moveTime for the single moveStep call in update.
     */
    public int damping;
    /**
     * Charge timer: each update adds 30 and every 90 completes a cycle, so a full three-cycle
     * charge takes nine updates.
     */
    private int ticks;
    /**
     * Completed charge cycles, 0..2; paintTurret also uses it to pick a turret image, two ids per
     * cycle.
     */
    private int cycles;
    public Army team;

    /**
     * Sixteen pixel offsets of the turret sprite from the hull centre, indexed by the direction
     * frameForAngle leaves in MathUtil.lastDirection.
     */
    private static final int[][] DIRECTION_OFFSETS;
    /**
     * Eight offsets per side indexed by hull frame / 3; paintHull swaps these with
     * mirroredHardpoints for half of the headings.
     */
    private static final int[][] hardpoints;
    private static final int[][] mirroredHardpoints;

    /**
     * New units start at full health with a random uid and a fresh collision box.
     */
    public CombatUnit(final Army team)
    {
        this.team = team;
        this.hitPoints = 10000;
        this.uid = MathUtil.random(Integer.MAX_VALUE);
        this.resetCollider();
    }

    /**
     * Used only by load, which fills every field through readState.
     */
    private CombatUnit()
    {
    }

    /**
     * Requests ids 8 to 17, the ones the paint methods draw: 8 and 9 for selection, 10 to 15 for
     * turret, 16 and 17 for hull, each pair split by team.
     */
    public static void initFlags()
    {
        Gfx.requestImage(8, true);
        Gfx.requestImage(9, true);
        Gfx.requestImage(16, true);
        Gfx.requestImage(17, true);
        Gfx.requestImage(12, true);
        Gfx.requestImage(13, true);
        Gfx.requestImage(14, true);
        Gfx.requestImage(15, true);
        Gfx.requestImage(10, true);
        Gfx.requestImage(11, true);
    }

    /**
     * 30 percent of the level width, scaled to hundredths; integer division truncates first, so
     * width 405 gives 405*30/100 = 121, then 12100.
     */
    public static long getRange()
    {
        return GameState.currentScene.level.width * 30 / 100 * 100;
    }

    /**
     * Keeps prevX and prevY first so onHit can roll back this tick's move after a failed push.
     */
    public final void update()
    {
        this.prevX = this.x;
        this.prevY = this.y;
        if (this.hitPoints <= 0)
        {
            this.die();
            return;
        }
        if (this.moveTime != 0)
        {
            int movementDelta = 0;
            // n is 0 only while this is the focused unit and key 2 or 5 is held; otherwise speed
            // decays toward zero.
            final int n = (GameState.currentScene.level.focus == this && (KeyInput.isKeyHeld(2) || KeyInput.isKeyHeld(5))) ? 0 : 1;
            if (n != 0)
            {
                // This equals abs(moveTime), so the decay is 5 percent of the speed with a floor
                // of 5: 200 loses 10, 60 loses 5, and the clamp keeps the sign from flipping.
                movementDelta = Math.abs(250 - (250 - this.moveTime));
                if (this.moveTime > 0)
                {
                    this.moveTime -= Math.max(5, movementDelta * 5 / 100);
                    if (this.moveTime < 0)
                    {
                        this.moveTime = 0;
                    }
                }
                else
                {
                    this.moveTime += Math.max(5, movementDelta * 5 / 100);
                    if (this.moveTime > 0)
                    {
                        this.moveTime = 0;
                    }
                }
            }
            if (GameState.currentScene.level.focus == this)
            {
                this.team.applyDamage(0);
            }
            // Track frames change only when the heading in speed lies within 22 degrees of angle
            // or of its opposite.
            if (Math.abs(this.speed - this.angle) < 22 || Math.abs(this.speed - MathUtil.wrap(this.angle + 180, 0, 360)) < 22)
            {
                this.tickCounter += 30;
                if (this.tickCounter >= 30)
                {
                    // Moving forward steps the frame down and reversing steps it up, so the tracks
                    // roll in the direction of travel.
                    if (this.moveTime > 0)
                    {
                        --this.frame;
                    }
                    else
                    {
                        ++this.frame;
                    }
                    if (this.frame >= 3)
                    {
                        this.frame = 0;
                    }
                    if (this.frame < 0)
                    {
                        this.frame = 2;
                    }
                    this.tickCounter = 0;
                }
            }
        }
        if (this.charging)
        {
            this.ticks += 30;
            // Three updates of 30 make a cycle; after the third cycle the charge ends and the shot
            // is launched.
            if (this.ticks >= 90)
            {
                ++this.cycles;
                this.ticks = 0;
                if (this.cycles >= 3)
                {
                    this.cycles = 0;
                    this.charging = false;
                    final CombatUnit combatUnit = this;
                    // Launches a Missile at the scene's chosen target and sets countdown and mode
                    // 100 on the level, after charging was cleared so update does not fire again.
                    GameState.currentScene.level.countdown = Integer.MAX_VALUE;
                    GameState.currentScene.level.setMode(100);
                    Missile.create(GameState.currentScene.pickTarget(), 1);
                    combatUnit.team.applyDamage(1);
                }
            }
        }
        // Damping is applied only for this one moveStep call and then removed. For example,
        // moveTime 200 with damping 50 moves as if it were 300, and afterwards moveTime is 200
        // again. A move that moveStep stopped stays stopped.
        final int n2 = this.moveTime * this.damping / 100;
        this.moveTime += n2;
        this.moveStep();
        if (this.moveTime != 0)
        {
            this.moveTime -= n2;
        }
        // 150 * field >> 1 groups as (150 * field) >> 1, so a sprite field of 4 resets the timer
        // to 300, ten updates.
        this.reloadTimer -= 30;
        if (this.reloadTimer <= 0 && (GameState.currentScene.level.pendingFocus == this || GameState.currentScene.level.focus == this))
        {
            // The marker sits 30 pixels ahead of the hull along speed, multiplied by 100 to get
            // world units.
            final int[] rotateOffset = MathUtil.rotate(0, 30, this.speed);
            final Effect marker = Effect.createMarker(this.x + rotateOffset[0] * 100, this.y + rotateOffset[1] * 100);
            this.reloadTimer = 150 * Gfx.getSpriteField(marker.sprite, 2) >> 1;
        }
    }

    /**
     * Draws the two track sprites 16 pixels either side of the hull centre, rotated with the
     * heading; n and n2 are the view origin in pixels.
     */
    public final void paintHull(final Graphics graphics, final int n, final int n2)
    {
        int n3 = 0;
        if (this.team.onLeft)
        {
            n3 = 1;
        }
        final int x = this.x / 100 - n;
        final int y = this.y / 100 - n2;
        // Only called for its side effect: it sets MathUtil.lastDirection, which the next line
        // reads.
        MathUtil.frameForAngle(this.speed, 8);
        final int normalizeAngle = MathUtil.normalizeAngle(this.speed);
        final int directionFrame = MathUtil.wrap(MathUtil.lastDirection * 3, 0, 24);
        final int spriteField = Gfx.getSpriteField(16, 2);
        // The frame index is directionFrame % field + frame. Divided by 3, it indexes the
        // 8-entry hardpoint tables, so it must stay below 24.
        final short packFrame = Gfx.packFrame(directionFrame % spriteField + this.frame, directionFrame / spriteField);
        final int n5 = Gfx.getLowNibble(packFrame) + Gfx.getHighNibble(packFrame) * spriteField;
        int n6 = CombatUnit.hardpoints[n5 / 3][0];
        int n7 = CombatUnit.hardpoints[n5 / 3][1];
        int n8 = CombatUnit.mirroredHardpoints[n5 / 3][0];
        int n9 = CombatUnit.mirroredHardpoints[n5 / 3][1];
        // Headings above 180, and exactly 0, use the swapped table pair so the offsets follow the
        // mirrored side of the sprite sheet.
        if (normalizeAngle > 180 || normalizeAngle == 0)
        {
            n8 = CombatUnit.hardpoints[n5 / 3][0];
            n9 = CombatUnit.hardpoints[n5 / 3][1];
            n6 = CombatUnit.mirroredHardpoints[n5 / 3][0];
            n7 = CombatUnit.mirroredHardpoints[n5 / 3][1];
        }
        int[] rotateOffset = MathUtil.rotate(-16, 0, normalizeAngle);
        if (this.isOnScreen(x + rotateOffset[0] + n8, y + rotateOffset[1] + n9, n3 + 16))
        {
            Gfx.drawFrame(graphics, x + rotateOffset[0] + n8, y + rotateOffset[1] + n9, n3 + 16, packFrame);
        }
        rotateOffset = MathUtil.rotate(16, 0, normalizeAngle);
        if (this.isOnScreen(x + rotateOffset[0] + n8, y + rotateOffset[1] + n9, n3 + 16))
        {
            Gfx.drawFrame(graphics, x + rotateOffset[0] + n6, y + rotateOffset[1] + n7, n3 + 16, packFrame);
        }
    }

    /**
     * Draws the team's selection image (id 8 or 9) at the unit centre, framed by hull heading.
     */
    public final void paintSelection(final Graphics graphics, final int n, final int n2)
    {
        int n3 = 0;
        if (this.team.onLeft)
        {
            n3 = 1;
        }
        final int x = this.x / 100 - n;
        final int y = this.y / 100 - n2;
        if (this.isOnScreen(x, y, 8))
        {
            Gfx.drawFrame(graphics, x, y, n3 + 8, MathUtil.frameForAngle(this.speed, 8));
        }
    }

    /**
     * Draws the turret at an offset from the hull chosen by its absolute heading, hull plus
     * turret, with the image picked by team and charge cycle.
     */
    public final void paintTurret(final Graphics graphics, final int n, final int n2)
    {
        int n3 = 0;
        if (this.team.onLeft)
        {
            n3 = 1;
        }
        final int x = this.x / 100 - n;
        final int y = this.y / 100 - n2;
        MathUtil.frameForAngle(this.speed + this.turretAngle, 8);
        final int direction = MathUtil.lastDirection;
        // Image 10 + team + 2*cycles, so the turret sprite changes as the charge builds.
        final int n6 = n3 + this.cycles * 2;
        // direction indexes the 16-entry DIRECTION_OFFSETS table directly, so it must stay within
        // 0..15 here.
        if (this.isOnScreen(x - CombatUnit.DIRECTION_OFFSETS[direction][0], y + CombatUnit.DIRECTION_OFFSETS[direction][1], n6 + 10))
        {
            Gfx.drawFrame(graphics, x - CombatUnit.DIRECTION_OFFSETS[direction][0], y + CombatUnit.DIRECTION_OFFSETS[direction][1], n6 + 10, MathUtil.frameForAngle(this.speed + this.turretAngle, 10));
        }
    }

    /**
     * Advances at most one step per call and returns true only once the unit has reached state 5.
     */
    public final boolean updateAi()
    {
        boolean b = false;
        // A dead preferred target is replaced through the team before any state logic runs.
        if (this.team.preferredTarget != null && this.team.preferredTarget.hitPoints <= 0)
        {
            this.team.pickTarget();
        }
        // A team whose moraleTarget is zero or below does nothing and reports not done.
        if (this.team.moraleTarget <= 0)
        {
            return false;
        }
        switch (this.aiState)
        {
        case 0:
        {
            // wait until the unit ahead in the team list has finished its turn
            final int size = this.team.units.size();
            CombatUnit previous = null;
            // The search starts at index 1, so the unit at index 0, or one missing from the list,
            // never leaves state 0 here.
            for (int i = 1; i < size; ++i)
            {
                if (this.team.units.elementAt(i) == this)
                {
                    previous = (CombatUnit)this.team.units.elementAt(i - 1);
                    break;
                }
            }
            if (previous != null && previous.aiState == 5)
            {
                this.aiState = 1;
                break;
            }
            break;
        }
        case 1:
        {
            final long range = getRange();
            // distanceTo is compared against range squared, so it is treated as a squared
            // distance; range 12000 gives rangeSq 144000000.
            final long rangeSq = range * range;
            long distanceTo = Long.MAX_VALUE / 100L;
            if (this.team.preferredTarget != null)
            {
                distanceTo = this.distanceTo(this.team.preferredTarget);
            }
            // Gives distance as a percentage of range squared. With no preferred target,
            // distanceTo stays Long.MAX_VALUE / 100, so the multiply by 100 cannot overflow and
            // the ratio is past every limit below.
            final long percent = distanceTo * 100L / rangeSq;
            // Under 55 percent the preferred target is fired on at once; for example distanceTo
            // 72000000 against rangeSq 144000000 gives 50.
            if (percent < 55L)
            {
                this.setState(3, this.team.preferredTarget);
                break;
            }
            // army2 is whichever side this unit's team is not.
            final Army army2 = (this.team == GameState.currentScene.leftSide) ? GameState.currentScene.rightSide : GameState.currentScene.leftSide;
            CombatUnit nearest = null;
            long nearestDistance = Long.MAX_VALUE;
            // Nearest enemy other than the preferred target, by squared distance.
            for (int n4 = army2.units.size(); --n4 >= 0;)
            {
                final CombatUnit combatUnit2 = (CombatUnit)army2.units.elementAt(n4);
                if (combatUnit2 != this.team.preferredTarget)
                {
                    final long distance = this.distanceTo(combatUnit2);
                    if (distance < nearestDistance)
                    {
                        nearestDistance = distance;
                        nearest = combatUnit2;
                    }
                }
            }
            if (nearest == null)
            {
                nearest = this.team.preferredTarget;
            }
            // Fires on the nearest other enemy once it is within 45% of range squared.
            if (nearestDistance < 45L * rangeSq / 100L)
            {
                this.setState(3, nearest);
                break;
            }
            // Otherwise it drives: toward the preferred target when under 80 percent, else toward
            // the nearest other enemy, which falls back to the preferred target.
            if (percent < 80L)
            {
                this.setState(2, this.team.preferredTarget);
                break;
            }
            this.setState(2, nearest);
            break;
        }
        case 2:
        {
            // Drives forward every call; it turns only when the heading is 23 degrees or more off,
            // which is more than one 22-degree turn step.
            this.executeCommand(2, 1);
            final int angleTo = MathUtil.angleTo(0, -5000, this.target.x - this.x, this.target.y - this.y);
            if (Math.abs(this.speed - angleTo) >= 23)
            {
                int ccwGap = 0;
                int cwGap = 0;
                // ccwGap and cwGap are the counter-clockwise and clockwise gaps, both wrapped into
                // 0..360. The unit turns whichever way is shorter.
                if (angleTo > this.speed)
                {
                    ccwGap = this.speed + (360 - angleTo);
                }
                else
                {
                    ccwGap = this.speed - angleTo;
                }
                if (angleTo < this.speed)
                {
                    cwGap = 360 - this.speed + angleTo;
                }
                else
                {
                    cwGap = angleTo - this.speed;
                }
                // Example: speed 10 and angleTo 350 give ccwGap 20 and cwGap 340, so command 3
                // lowers speed toward the target.
                if (ccwGap < cwGap)
                {
                    this.executeCommand(3, 1);
                }
                else
                {
                    this.executeCommand(4, 1);
                }
            }
            final long n7 = 100L * this.distanceTo(this.target);
            final long range2 = getRange();
            // Once within 50 percent of range squared the unit stops driving and starts aiming.
            if (n7 / (range2 * range2) < 50L)
            {
                this.setState(3, this.target);
                break;
            }
            break;
        }
        case 3:
        {
            final int targetAngle = MathUtil.angleTo(0, -5000, this.target.x - this.x, this.target.y - this.y);
            final int turretHeading = MathUtil.wrap(this.speed + this.turretAngle, 0, 360);
            // The turret moves 2 degrees per call, so a gap of 2 or less counts as aligned and
            // ends the aiming.
            if (Math.abs(targetAngle - turretHeading) <= 2)
            {
                int barY = 0;
                int barHeight = -100;
                // Finds the Bar the scene built for this unit's target; barHeight stays -100 when
                // none matches.
                GameState.currentScene.buildTargets(this);
                final Vector targets = GameState.currentScene.targets;
                for (int n10 = targets.size(); --n10 >= 0;)
                {
                    final Bar element = (Bar)targets.elementAt(n10);
                    if (element.target == this.target)
                    {
                        barY = element.y;
                        barHeight = element.height;
                        break;
                    }
                }
                // With no bar, or on a random miss under the top margin, animTime is random in 200
                // plus a draw from 0..999.
                if (barHeight < 0 || MathUtil.random(100) < GameState.currentScene.getTopMargin())
                {
                    GameState.currentScene.animTime = 200 + MathUtil.random(1000);
                }
                else
                {
                    // aim at the middle of the target's bar, with some random spread
                    final int spriteWidth = Gfx.getSpriteWidth(31);
                    final int n11 = spriteWidth * GameState.currentScene.columns;
                    final int spriteWidth2 = Gfx.getSpriteWidth(30);
                    // Bar centre minus the grid's left edge, as a percentage of grid width; a bar
                    // centred in the grid gives 50 and animTime 600.
                    final int n12 = (barY + (barHeight >> 1) - (spriteWidth2 + (Gfx.viewWidth - (spriteWidth2 + spriteWidth2 + GameState.currentScene.columns * spriteWidth)) / 2)) * 100 / n11;
                    GameState.currentScene.animTime = n12 * 1200 / 100;
                    if (MathUtil.random(2) == 0)
                    {
                        // Random spread of up to leftMargin percent of 1200, added or subtracted
                        // with equal chance.
                        GameState.currentScene.animTime -= 1200 * MathUtil.random(GameState.currentScene.getLeftMargin()) / 100;
                    }
                    else
                    {
                        GameState.currentScene.animTime += 1200 * MathUtil.random(GameState.currentScene.getLeftMargin()) / 100;
                    }
                }
                this.charging = true;
                this.setState(4, this.target);
                break;
            }
            else
            {
                int ccwGap = 0;
                int cwGap = 0;
                if (targetAngle > turretHeading)
                {
                    ccwGap = turretHeading + (360 - targetAngle);
                }
                else
                {
                    ccwGap = turretHeading - targetAngle;
                }
                if (targetAngle < turretHeading)
                {
                    cwGap = 360 - turretHeading + targetAngle;
                }
                else
                {
                    cwGap = targetAngle - turretHeading;
                }
                if (ccwGap < cwGap)
                {
                    this.executeCommand(7, 2);
                    break;
                }
                this.executeCommand(8, 2);
                break;
            }
        }
        case 4:
        {
            // Waits until the charge launched in update is over and the level has reached state 2,
            // then frees the level and ends the turn.
            if (this.charging || GameState.currentScene.level.state != 2)
            {
                break;
            }
            GameState.currentScene.level.setMode(0);
            this.setState(5, null);
            break;
        }
        case 5:
        {
            b = true;
            break;
        }
        }
        return b;
    }

    /**
     * Stores state and target, then for states 1 to 3 updates level mode, focus, pendingFocus and
     * camera; other states change nothing else.
     */
    public final void setState(final int aiState, final CombatUnit target)
    {
        this.aiState = aiState;
        this.target = target;
        final GameMap level = GameState.currentScene.level;
        switch (aiState)
        {
        case 1:
        {
            // Choosing a target clears both focus slots, so update stops spawning markers and
            // onHit stops pushing.
            GameState.currentScene.level.focus = null;
            GameState.currentScene.level.pendingFocus = null;
            return;
        }
        case 2:
        {
            level.setMode(1);
            // The driving unit becomes focus, which turns off speed decay while keys 2 or 5 are
            // held and lets this unit push others in onHit.
            GameState.currentScene.level.focus = this;
            GameState.currentScene.level.camera.follow(this, true);
            return;
        }
        case 3:
        {
            level.setMode(2);
            // The aiming unit becomes pendingFocus, which shifts its cell in getCell and decides
            // in onHit whose missiles deal damage.
            GameState.currentScene.level.pendingFocus = this;
            GameState.currentScene.level.camera.follow(this, true);
            break;
        }
        default:
        {
            break;
        }
        }
    }

    public final void onHit(final GameObject gameObject)
    {
        if (gameObject instanceof Missile)
        {
            final Missile missile = (Missile)gameObject;
            // Damage is applied only when the unit in pendingFocus, the one that fired, is on the
            // other team.
            if (GameState.currentScene.level.pendingFocus.team != this.team)
            {
                final int hitPoints = this.hitPoints;
                int n = 0;
                if (missile.weapon != null)
                {
                    // These flags force the weapon rank, and the soundEffects check runs last, so
                    // when it applies its 0 wins.
                    if (GameState.vibration && GameState.currentScene instanceof BattleStage && GameState.currentScene.currentSide == GameState.currentScene.leftSide)
                    {
                        missile.weapon.rank = 100;
                    }
                    if (GameState.musicOn && ((GameState.currentScene instanceof BattleStage && GameState.currentScene.currentSide != GameState.currentScene.leftSide) || GameState.currentScene instanceof GameScreen))
                    {
                        missile.weapon.rank = 100;
                    }
                    if (GameState.soundEffects && ((GameState.currentScene instanceof BattleStage && GameState.currentScene.currentSide == GameState.currentScene.leftSide) || GameState.currentScene instanceof GameScreen))
                    {
                        missile.weapon.rank = 0;
                    }
                    // Rank is a percentage of full health: rank 100 removes 10000, a full kill,
                    // and rank 40 removes 4000.
                    n = 10000 * missile.weapon.rank / 100;
                }
                this.hitPoints = hitPoints - n;
                // The popup shows missile.getDamage(), which this method computes apart from the
                // hit point loss above.
                Effect.createPopup(this.x, this.y, missile.getDamage(), !this.team.onLeft);
            }
        }
        else if (!(gameObject instanceof Reinforcement) && GameState.currentScene.level.focus == this)
        {
            final int x = gameObject.x;
            final int y = gameObject.y;
            int n2 = 0;
            if (this.moveTime < 0)
            {
                // Push strength is half the unit's speed plus 50 in the same sign: moveTime 200
                // gives 150 and -100 gives -100.
                n2 = (this.moveTime >> 1) - 50;
            }
            else if (this.moveTime > 0)
            {
                n2 = (this.moveTime >> 1) + 50;
            }
            int angleTo = MathUtil.angleTo(0, -5000, gameObject.x - this.x, gameObject.y - this.y);
            if (n2 < 0)
            {
                // A negative push turns the direction round 180 degrees.
                angleTo = MathUtil.wrap(angleTo + 180, 0, 360);
            }
            gameObject.startMove(angleTo, n2);
            // If the other object did not start moving or stayed where it was, this unit goes back
            // to its previous position and stops.
            if (gameObject.moveTime == 0 || (gameObject.x == x && gameObject.y == y))
            {
                this.x = this.prevX;
                this.y = this.prevY;
                this.moveTime = 0;
                return;
            }
            // After a successful push the unit's speed is capped at 125 either way.
            if (Math.abs(this.moveTime) > 125)
            {
                if (this.moveTime > 125)
                {
                    this.moveTime = 125;
                    return;
                }
                if (this.moveTime < -125)
                {
                    this.moveTime = -125;
                }
            }
        }
    }

    /**
     * Only left-side units in a BattleStage react; the heading snaps to the axis of the wall hit,
     * keeping the half it was closer to.
     */
    public final void onEdgeHit()
    {
        if (GameState.currentScene instanceof BattleStage && this.team == GameState.currentScene.leftSide)
        {
            switch (Collision.hitSide)
            {
            case 0:
            case 1:
            {
                // Hit sides 0 and 1 keep headings 270..359 and 0..89 as 0 and turn the rest to
                // 180.
                if (this.speed >= 270 || this.speed < 90)
                {
                    this.speed = 0;
                    return;
                }
                this.speed = 180;
                return;
            }
            case 2:
            case 3:
            {
                if (this.speed >= 180)
                {
                    this.speed = 270;
                    return;
                }
                this.speed = 90;
                return;
            }
            }
        }
    }

    public final void die()
    {
        // The unit is removed before pushNearby so that it does not push itself. The effects
        // still use x and y, which are left unchanged.
        this.removeFromWorld();
        GameState.currentScene.onUnitDestroyed(this);
        // Pushes objects near where the unit stood; the last two effects are drawn for its team
        // side.
        this.pushNearby(175, 10);
        Effect.createBonus(this.x, this.y, this.team.onLeft);
        Effect.spawnDebris(this, this.team.onLeft);
        SoundManager.playSound(MathUtil.randomInt(10, 11));
    }

    /**
     * mode picks the control group: 1 driving keys 2, 5, 3 and 4, 2 turret keys 7 and 8, 3 fire
     * key 6; other pairs do nothing.
     */
    public final void executeCommand(final int key, final int mode)
    {
        switch (mode)
        {
        case 1:
        {
            switch (key)
            {
            case 2:
            {
                if (this.moveTime < 250)
                {
                    final int abs = Math.abs(250 - (250 - this.moveTime));
                    // Acceleration is 20 percent of current speed with a floor of 10, capped at
                    // 250; angle follows speed so update sees the tracks as aligned.
                    this.moveTime += Math.max(10, abs * 20 / 100);
                    if (this.moveTime > 250)
                    {
                        this.moveTime = 250;
                    }
                }
                this.angle = this.speed;
                return;
            }
            case 5:
            {
                if (this.moveTime > -250)
                {
                    final int abs2 = Math.abs(250 - (250 - this.moveTime));
                    this.moveTime -= Math.max(10, abs2 * 20 / 100);
                    if (this.moveTime < -250)
                    {
                        this.moveTime = -250;
                    }
                }
                this.angle = this.speed;
                return;
            }
            case 3:
            {
                final int speed = this.speed;
                // Turns in 22-degree steps with one extra degree when that lands next to a
                // multiple of 45: 90 goes to 68, then 46 becomes 45.
                this.speed -= 22;
                if ((this.speed - 1) % 45 == 0)
                {
                    --this.speed;
                }
                // A turn that would overlap another object is undone before wrapping.
                if (this.collideWithOthers(false, true, 0))
                {
                    this.speed = speed;
                }
                this.speed = MathUtil.wrap(this.speed, 0, 360);
                this.angle = this.speed;
                return;
            }
            case 4:
            {
                final int speed2 = this.speed;
                // Same rule the other way: 22 goes to 44, which becomes 45.
                this.speed += 22;
                if ((this.speed + 1) % 45 == 0)
                {
                    ++this.speed;
                }
                if (this.collideWithOthers(false, true, 0))
                {
                    this.speed = speed2;
                }
                this.speed = MathUtil.wrap(this.speed, 0, 360);
                this.angle = this.speed;
                return;
            }
            default:
            {
            }
            }
            break;
        }
        case 2:
        {
            switch (key)
            {
            case 7:
            {
                this.turretAngle = MathUtil.wrap(this.turretAngle - 2, 0, 360);
                // Each turret step also sets the scene's alarmTime to 120.
                GameState.currentScene.alarmTime = 120;
                return;
            }
            case 8:
            {
                this.turretAngle = MathUtil.wrap(this.turretAngle + 2, 0, 360);
                GameState.currentScene.alarmTime = 120;
                break;
            }
            }
            break;
        }
        case 3:
        {
            switch (key)
            {
            case 6:
            {
                this.charging = true;
                return;
            }
            }
            break;
        }
        }
    }

    /**
     * While this unit is aiming, the cell from the superclass is shifted along the absolute turret
     * heading by rotating (0, -70).
     */
    public final int[] getCell()
    {
        super.getCell();
        if (GameState.currentScene.level.pendingFocus == this)
        {
            final int[] rotateOffset = MathUtil.rotate(0, -70, this.turretAngle + this.speed);
            final int[] cellCoords = this.cellCoords;
            final int n = 0;
            cellCoords[n] += rotateOffset[0];
            final int[] cellCoords2 = this.cellCoords;
            final int n2 = 1;
            cellCoords2[n2] += rotateOffset[1];
        }
        return this.cellCoords;
    }

    public final boolean isSolid()
    {
        return true;
    }

    /**
     * Also leaves its team's list, so updateAi's predecessor search and enemy scans no longer see
     * it.
     */
    public final void removeFromWorld()
    {
        super.removeFromWorld();
        this.team.units.removeElement(this);
    }

    public final void repair()
    {
        this.hitPoints = 10000;
    }

    /**
     * Applied as a percentage of moveTime in update, so 0 leaves movement unchanged.
     */
    public final void setDamping(final int damping)
    {
        this.damping = damping;
    }

    private void resetCollider()
    {
        this.boxes.removeAllElements();
        // Clears the boxes first so that a reload does not attach a second collider.
        this.addBox(new Margins(0, 0, 21, 28));
    }

    /**
     * Field order must match readState exactly; the target is stored by uid, or -1 when there is
     * none.
     */
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException
    {
        super.writeState(dataOutputStream);
        // true means the right side; on load any false puts the unit on the left side.
        dataOutputStream.writeBoolean(this.team == GameState.currentScene.rightSide);
        dataOutputStream.writeBoolean(this.selected);
        dataOutputStream.writeInt(this.aiState);
        if (this.target != null)
        {
            dataOutputStream.writeInt(this.target.uid);
        }
        else
        {
            dataOutputStream.writeInt(-1);
        }
        dataOutputStream.writeInt(this.turretAngle);
        dataOutputStream.writeInt(this.hitPoints);
        dataOutputStream.writeInt(this.damping);
        dataOutputStream.writeInt(this.uid);
        dataOutputStream.writeInt(this.tickCounter);
        dataOutputStream.writeInt(this.frame);
        dataOutputStream.writeInt(this.reloadTimer);
        dataOutputStream.writeInt(this.ticks);
        dataOutputStream.writeInt(this.cycles);
        dataOutputStream.writeBoolean(this.charging);
        // Focus and pendingFocus are saved as flags on the unit holding them, so loading restores
        // those level slots.
        dataOutputStream.writeBoolean(GameState.currentScene.level.focus == this);
        dataOutputStream.writeBoolean(GameState.currentScene.level.pendingFocus == this);
    }

    /**
     * Restores every field in the order writeState wrote them, then reattaches references held by
     * missiles and bars.
     */
    protected final void readState(final DataInputStream dataInputStream) throws IOException
    {
        super.readState(dataInputStream);
        if (dataInputStream.readBoolean())
        {
            this.team = GameState.currentScene.rightSide;
        }
        else
        {
            this.team = GameState.currentScene.leftSide;
        }
        this.selected = dataInputStream.readBoolean();
        // The state field is followed by a target uid (or -1 when there is no target), and here it
        // is read into targetUid, not target; target stays null after loading.
        this.aiState = dataInputStream.readInt();
        this.targetUid = dataInputStream.readInt();
        this.turretAngle = dataInputStream.readInt();
        this.hitPoints = dataInputStream.readInt();
        this.damping = dataInputStream.readInt();
        this.uid = dataInputStream.readInt();
        this.tickCounter = dataInputStream.readInt();
        this.frame = dataInputStream.readInt();
        this.reloadTimer = dataInputStream.readInt();
        this.ticks = dataInputStream.readInt();
        this.cycles = dataInputStream.readInt();
        this.charging = dataInputStream.readBoolean();
        if (dataInputStream.readBoolean())
        {
            GameState.currentScene.level.focus = this;
        }
        if (dataInputStream.readBoolean())
        {
            GameState.currentScene.level.pendingFocus = this;
        }
        // reattach saved references that point to this unit by its uid
        final Vector missiles = GameState.currentScene.level.missiles;
        for (int size = missiles.size(), i = 0; i < size; ++i)
        {
            // Every element of level.missiles is cast to Missile, so a non-Missile in that list
            // throws ClassCastException during load. Only the first matching weapon is reattached.
            final Bar weapon = ((Missile)missiles.elementAt(i)).weapon;
            if (weapon != null && weapon.targetId == this.uid)
            {
                weapon.setTarget(this);
                break;
            }
        }
        if (GameState.currentScene.targets != null)
        {
            // Bars in the scene's targets list that recorded this uid get this unit as target
            // again; only the first match is set.
            for (int size2 = GameState.currentScene.targets.size(), j = 0; j < size2; ++j)
            {
                final Bar bar = (Bar)GameState.currentScene.targets.elementAt(j);
                if (bar != null && bar.targetId == this.uid)
                {
                    bar.setTarget(this);
                    break;
                }
            }
        }
        // The collider is rebuilt here because the private constructor used by load does not
        // create one.
        this.resetCollider();
    }

    /**
     * Loads a unit from the stream; its team and focus links come from GameState.currentScene,
     * which must already be set.
     */
    public static CombatUnit load(final DataInputStream dataInputStream) throws IOException
    {
        final CombatUnit combatUnit = new CombatUnit();
        combatUnit.readState(dataInputStream);
        return combatUnit;
    }

    /**
     * Larger dimension of sprite 8, in world units of hundredths of a pixel.
     */
    public final int getRadius()
    {
        return Math.max(Gfx.getSpriteWidth(8), Gfx.getSpriteHeight(8)) * 100;
    }

    static
    {
        // Offsets run clockwise from (0, -18) at index 0 through (18, 0) at 4, (0, 18) at 8 and
        // (-18, 0) at 12, in steps of a sixteenth turn.
        final int[][] array = new int[16][];
        int[] array2 = new int[2];
        array2[0] = 0;
        array2[1] = -18;
        array[0] = array2;
        array[1] = new int[] { 4, -16 };
        array[2] = new int[] { 12, -12 };
        array[3] = new int[] { 16, -4 };
        int[] array3 = new int[2];
        array3[0] = 18;
        array3[1] = 0;
        array[4] = array3;
        array[5] = new int[] { 16, 4 };
        array[6] = new int[] { 12, 12 };
        array[7] = new int[] { 4, 16 };
        int[] array4 = new int[2];
        array4[0] = 0;
        array4[1] = 18;
        array[8] = array4;
        array[9] = new int[] { -4, 16 };
        array[10] = new int[] { -12, 12 };
        array[11] = new int[] { -16, 4 };
        int[] array5 = new int[2];
        array5[0] = -18;
        array5[1] = 0;
        array[12] = array5;
        array[13] = new int[] { -16, -4 };
        array[14] = new int[] { -12, -12 };
        array[15] = new int[] { -4, -16 };
        DIRECTION_OFFSETS = array;
        // Both tables hold eight two-element arrays left at their default values.
        hardpoints = new int[][] { new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };
        mirroredHardpoints = new int[][] { new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };
    }
}
