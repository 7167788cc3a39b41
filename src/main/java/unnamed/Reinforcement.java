package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pickup placed at random on the map; touching it with the focused unit of the side to move grants
 * an indicator.
 */
public final class Reinforcement
    extends GameObject {
    private boolean available;

    public static Reinforcement tryCreate(){
        GameMap level=GameState.currentScene.level;
        // At most five live at once; otherwise null comes back and nothing is added.
        return(level.crates.size()<5)?new Reinforcement():null;
    }

    private Reinforcement(){
        resetLayout();
        GameMap level=GameState.currentScene.level;
        // random spot, keeping a tenth of the map away from each edge
        int margin=level.width*10/100;
        x=MathUtil.randomInt(margin,level.width-margin)*100;
        margin=level.height*10/100;
        y=MathUtil.randomInt(margin,level.height-margin)*100;
        available=true;
        level.objects.addElement(this);
        level.crates.addElement(this);
    }

    private void resetLayout(){
        // Clears the boxes before adding any, so calling this again after a load does not
        // stack margins.
        boxes.removeAllElements();
        int width=Gfx.getSpriteWidth(28);
        int height=Gfx.getSpriteHeight(28);
        addBox(new Margins(0,0,width/2,height/2));
    }

    public final void tick(){
        if(!available){
            die();
        }
        if(moveTime!=0){
            // This reduces to moveTime itself. The step is 5% of its size but never below 5, and
            // it clamps at zero without crossing.
            int amount=250-(250-moveTime);
            amount=Math.abs(amount);
            if(moveTime>0){
                moveTime-=Math.max(5,amount*5/100);
                if(moveTime<0){
                    moveTime=0;
                }
            }else{
                moveTime+=Math.max(5,amount*5/100);
                if(moveTime>0){
                    moveTime=0;
                }
            }
            moveStep();
        }
    }

    public final void onHit(GameObject other){
        if(available&&(other instanceof CombatUnit)){
            CombatUnit unit=(CombatUnit)other;
            // Only the unit in focus on the side to move can collect it. Collection just marks
            // it unavailable; tick removes it later.
            if((unit.team==GameState.currentScene.currentSide)&&(GameState.currentScene.level.focus==unit)){
                BattleScene.pickupUnit=unit;
                available=false;
            }
        }
    }

    public final void die(){
        Effect.createBonus(x,y,GameState.currentScene.currentSide.onLeft);
        removeFromWorld();
    }

    public final void writeState(DataOutputStream stream)throws IOException{
        super.writeState(stream);
        stream.writeBoolean(available);
    }

    protected final void readState(DataInputStream stream)throws IOException{
        super.readState(stream);
        available=stream.readBoolean();
        resetLayout();
    }

    public static Reinforcement read(DataInputStream stream)throws IOException{
        // The constructor adds a fresh random instance to the objects and crates lists before the
        // saved state overwrites it.
        Reinforcement reinforcement=new Reinforcement();
        reinforcement.readState(stream);
        return reinforcement;
    }
    public final boolean isSolid(){
        return available;
    }
    public final void removeFromWorld(){
        super.removeFromWorld();
        GameState.currentScene.level.crates.removeElement(this);
    }
    /**
     * The larger sprite side scaled by 100 to the world's fixed-point units.
     */
    public final int getRadius(){
        return Math.max(Gfx.getSpriteWidth(28),Gfx.getSpriteHeight(28))*100;
    }
}
