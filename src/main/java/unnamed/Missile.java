/*
 * A projectile fired from the map's pendingFocus unit. It starts just ahead of the shooter, flies
 * on the shooter's heading with the camera following it, and picks an animation frame from the
 * distance it has covered. Once that distance reaches the weapon's value, die resolves the shot
 * against the weapon's target, reports the score to the scene, sets the map countdown and removes
 * the missile. writeState and readState use the same field order, and restore rebuilds a missile
 * without registering it.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Missile
    extends GameObject {
    private int progress;
    private int mode;
    private long startTime;
    private int startX;
    private int startY;
    public Bar weapon;

    public static Missile create(Bar bar,int kind){
        // The shooter is always the map's pendingFocus and the mode is always 1, the only mode die
        // acts on.
        return new Missile(bar,GameState.currentScene.level.pendingFocus,1);
    }

    private Missile(Bar bar,CombatUnit shooter,int missileMode){
        progress=0;
        startTime= HG.tick;
        mode=missileMode;
        x=shooter.x;
        startX=x;
        y=shooter.y;
        startY=y;
        // The heading is the turret angle plus the shooter's speed field, stored in both speed and
        // angle.
        speed=shooter.turretAngle+shooter.speed;
        angle=speed;
        int[] offset;
        // start in front of the barrel
        offset=MathUtil.rotate(0,-4000,MathUtil.normalizeAngle(speed));
        x+=offset[0];
        y+=offset[1];
        moveTime=500;
        weapon=bar;
        // Only this constructor adds the missile to the missiles list and makes the camera follow
        // it; the no-argument constructor used by restore does neither.
        GameState.currentScene.level.missiles.addElement(this);
        GameState.currentScene.level.camera.follow(this,true);
        SoundManager.playSound(MathUtil.randomInt(8,9));
    }

    private Missile(){
        super();
        progress=0;
    }

    public final void update(){
        moveStep();
        int frameSpan,lastFrame;
        // Frames play forward and then back without repeating the last one; e.g. 4 frames give
        // frameSpan 7 and lastFrame 3, and a range of 700 gives stepLength 100, so at 450
        // travelled the frame is 4, shown as 3-1=2.
        frameSpan=((lastFrame=Gfx.getSpriteField(47,2))<<1)-1;
        lastFrame--;
        // Rounded up so that a distance short of the range stays below frameSpan steps, and
        // clamped to 1 so that a zero range cannot yield a zero divisor.
        long stepLength=Math.max(1,(weapon.value+frameSpan-1)/frameSpan);
        long travelled;
        int frame=(int) ((travelled=MathUtil.distance(x-startX,y-startY))/stepLength);
        // animation runs forward up to the last frame, then back again
        if((frame)>lastFrame)(frame)=lastFrame-((frame)-lastFrame);
        progress=frame;
        if (travelled>=weapon.value) {
            die();
        }
    }

    public final void paint(Graphics graphics,int offsetX,int offsetY){
        int screenX,screenY;
        screenX=x/100-offsetX;
        screenY=y/100-offsetY;
        if(isOnScreen(screenX,screenY,47)){
            Gfx.drawFrame(graphics,screenX,screenY,47,progress);
        }
    }

    public final void die(){
        switch (mode) {
            case 1:
                // A hit credits the weapon's rank as the score; a miss plays sound 13 and still
                // reports 0, which BattleStage counts as a shot.
                if (weapon.target != null) {
                    weapon.target.onHit(this);
                    GameState.currentScene.onShotScored(getDamage(),GameState.currentScene.level.pendingFocus);
                } else {
                    SoundManager.playSound(13);
                    GameState.currentScene.onShotScored(0,GameState.currentScene.level.pendingFocus);
                }
                
                GameMap level;
                level = GameState.currentScene.level;
                // Nearby objects are pushed and a pickup is spawned when the shot had no target or
                // the target survived.
                if (weapon.target == null || (weapon != null ? weapon.target.hitPoints > 0 : false)) {
                    pushNearby(100,5);
                    Effect.createPickup(x,y,level.pendingFocus.team.onLeft);
                    SoundManager.playSound(14);
                }
                
                if (weapon.target != null) {
                    // A surviving target is pushed along the missile's heading with countdown
                    // 1500; a destroyed target or a miss gets 2500.
                    if (weapon.target.hitPoints > 0) {
                        weapon.target.startMove(speed,175);
                        level.countdown=1500;
                    } else {
                        level.countdown=2500;
                    }
                } else {
                    level.countdown=2500;
                }
                
                
                GameState.currentScene.resetScrollTarget();
                break;
            default:
                break;
        }
        
        GameState.currentScene.level.missiles.removeElement(this);
        super.die();
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        super.writeState(stream);
        stream.writeInt(progress);
        stream.writeInt(mode);
        stream.writeLong(startTime);
        stream.writeInt(startX);
        stream.writeInt(startY);
        if (weapon != null) {
            stream.writeBoolean(true);
            weapon.save(stream);
        }
    }

    protected final void readState(DataInputStream stream) throws IOException {
        super.readState(stream);
        progress = stream.readInt();
        mode = stream.readInt();
        startTime = stream.readLong();
        startX = stream.readInt();
        startY = stream.readInt();

        if(!stream.readBoolean()) {
            weapon=null;
        } else {
            weapon=Bar.load(stream);
        }
    }

    public static Missile restore(DataInputStream stream) throws IOException {
        Missile missile;
        (missile = new Missile()).readState(stream);
        return missile;
    }

    public final int getDamage(){
        if(weapon!=null){
            return weapon.rank;
        }
        return 0;
    }    
}
