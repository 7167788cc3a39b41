/*
 * Runs a round-based battle between a left and a right army on a GameMap through a small state
 * machine kept in stage, numbered 1 to 6. Each frame, update advances the map, panel, side slides,
 * scroll and cursor, and changes stage in three cases: moveCursor reports the cursor done, a
 * side's morale reaches 0, or onUnitDestroyed finds an army empty. paint draws the map, armies and
 * HUD, then a banner chosen by stage. onShotScored and onUnitDestroyed feed the round, kill, score
 * and hit counters, and writeState and readState save and restore them in the same fixed order.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleStage
    extends BattleScene {
    /**
     * Each row holds a first round, a left margin and a top margin; levelIndex selects the row
     * that getLeftMargin and getTopMargin read.
     */
    private static final int[][] levelTable = ButtonTables.levels;
    /**
     * Static, so every instance shares it; setState(1) resets it to 0 and writeState saves it with
     * the other counters.
     */
    private static int levelIndex=0;
    /**
     * Goes up by one each time stage 2 is entered, so it counts the round in progress; stage 6
     * reports round-1.
     */
    private int round;
    /**
     * Counts only destroyed left-side units.
     */
    private int kills=0;
    private int score=0;
    /**
     * Sum of values scored by right-side shots, held as a long; stage 6 divides it by hitCount
     * with integer division, e.g. 30 over 4 shots saves 7.
     */
    private long totalScore=0;
    /**
     * Counts every right-side shot resolved, including misses reported with value 0.
     */
    private int hitCount=0;

    public final void initGame() {
        super.initGame();
        Gfx.requestImage(45,true);
    }

    public final void update() {
        // A pending exit request is handled first; endLevel sets active, so the main block below
        // is skipped in this frame.
        if (started) {
            endLevel();
        }

        // Game logic runs only while the scene is neither active nor visible; paused is cleared on
        // both paths.
        if (!active && !visible) {
            level.update();
            movePanel();
            leftSide.stepSlide();
            rightSide.stepSlide();
            moveScroll();

           switch (stage) {
            case 2:
                // Stages 2 and 3 each wait until moveCursor reports the cursor done before
                // entering the next stage.
                if(moveCursor()){
                    resetCursor(false);
                    setState(3);
                }
                break;
            case 3:
                if(moveCursor()){
                    focusCurrentSide();
                    setState(5);
                }
                break;
            case 4:
                // With the cursor target at or below the view height, the finished move leads to
                // stage 5; otherwise the first finished move sets finished and plays sound 2 or 3
                // by side, and handleKey then waits for key 6.
                if(cursorTargetY>=Gfx.viewHeight){
                    if(moveCursor()){
                        setState(5);
                    }
                }else if((moveCursor())&&(!finished)){
                    finished=true;
                    SoundManager.playSound(2+currentSide.side);
                }
                break;
            case 5:
                // The left side is moved by its units' updateAi; pickTarget is called only in a
                // frame where every unit returns true, and an empty army also meets ready==size.
                if(currentSide==leftSide){
                    Army army=currentSide;
                    int ready=0;
                    int size=army.units.size();
                    for(int i=0;i<size;i++){
                        if(((CombatUnit) army.units.elementAt(i)).updateAi()){
                            ready++;
                        }
                    }
                    if(ready==size){
                        army.pickTarget();
                    }
                }
                // A unit that collected a crate gets one random indicator, then the field is
                // cleared so it is not given another.
                if (pickupUnit!=null){
                    Indicator.createRandom(pickupUnit);
                    pickupUnit=null;
                }
                if(level.state==3){
                    // Adds 30 per frame and wraps at 2400, so one cycle takes 80 frames; e.g. 2390
                    // becomes 2420, then 20.
                    animTime+=30;
                    if(animTime>=2400){
                        animTime-=2400;
                    }
                }
                
                // current side is out of morale: hand the turn to the other side
                if((currentSide.morale==0)&&(level.state!=100)){
                    level.setMode(0);
                    if(currentSide==rightSide){
                        currentSide=leftSide;
                    }else{
                        currentSide=rightSide;
                    }
                    // The incoming side starts at full morale of 10000 with no focus, and every
                    // unit in both armies is deselected before stage 4.
                    currentSide.morale=10000;
                    currentSide.moraleTarget=10000;
                    level.focus=null;
                    level.pendingFocus=null;
                    level.state=0;
                    int size;
                    size=leftSide.units.size();
                    for(int i=0;i<size;i++){
                        ((CombatUnit) leftSide.units.elementAt(i)).selected=false;
                    }
                    size=rightSide.units.size();
                    for(int i=0;i<size;i++){
                        ((CombatUnit) rightSide.units.elementAt(i)).selected=false;
                    }
                    resetSelection();
                    setState(4);
                }
                break;
            case 6:
                if(!enabled){
                    if(moveCursor()){
                        enabled=true;
                    }
                }else if((moveCursor())&&(cursorTargetY>=Gfx.viewHeight)){
                    // With no shot fired (hitCount 0) the average is saved as 0.
                    GameState.saveScores(round-1,kills,score,(int) (hitCount>0?totalScore/hitCount:0),false);
                    // Save slot 2, the same number getStoreId returns, is deleted only when this
                    // game was loaded from a save.
                    if (GameState.loadSavedGame) MathUtil.deleteSlot(2);
                    endLevel();
                }
                break;
            default:
                break;
      }
            // updateAlarm runs only in frames where the game logic ran.
            GameState.currentScene.updateAlarm();
            paused=false;
            return;
        }
        paused=false;
    }

    public final void paint(Graphics graphics){
        // Nothing is drawn while active, which endLevel sets.
        if(active){
            return;
        }
        level.render(graphics);
        currentSide.paintTargetMarker(graphics);
        // The side panel is drawn below the units in every stage but 6, where the switch draws it
        // after the HUD and targets.
        if(stage != 6){
            paintSidePanel(graphics);
        }
        paintUnits(graphics);
        leftSide.paint(graphics);
        rightSide.paint(graphics);
        paintHud(graphics);
        if(scrollOffset>=0){
            paintTargets(graphics);
        }
       switch (stage) {
            case 2:
                paintMessage(graphics,Strings.get(9)+" "+round,"",-1);
                break;
            case 3:
                paintMessage(graphics,Strings.get(9)+" "+round,"",-1);
                break;
            case 4:
                paintMessage(graphics,Strings.get(5),Strings.get(7+currentSide.side),currentSide.side);
                break;
            case 6:
                paintSidePanel(graphics);
                // Shows round-1, matching the round count saved when stage 6 ends.
                paintMessage(graphics,Strings.get(6),Strings.get(10)+" "+(round-1),-1);
                break;
            default:
                break;
      }
    }

    public final boolean handleKey(int key,boolean pressed,boolean repeated){
        switch (stage) {
            // Key 6 acts only after the cursor has finished its move (finished is set in update);
            // it restarts the cursor, brings in the current side and clears finished so that a
            // second press does nothing.
            case 4:
                switch (key) {
                    case 6:
                        if(finished){
                            resetCursor(false);
                            focusCurrentSide();
                            finished=false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // During play every key goes to the map, and its result is returned; every other
                // path returns false.
                return level.handleKey(key);
            case 6:
                if((enabled)&&(cursorTargetY<Gfx.viewHeight)){
                    resetCursor(false);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void focusCurrentSide(){
        placePanel();
        currentSide.slideIn(false);
        CombatUnit unit;
        // Camera view coordinates are multiplied by 100 to match the unit coordinate scale, which
        // drawing code divides by 100.
        if((unit=currentSide.nearestUnit(level.camera.viewX*100,level.camera.viewY*100))!=null){
            level.camera.follow(unit,true);
        }
    }

    public final void onUnitDestroyed(CombatUnit unit){
        // Kills count only left-side losses. If the left army is empty, the next round starts
        // through stage 2 and a crate may be added; if the right army is empty, stage 6 ends the
        // game with no crate. The left army is checked first, so if both are empty a new round
        // starts.
        if(unit.team==leftSide){
            kills++;
        }
        if(leftSide.units.size()==0){
            setState(2);
            Reinforcement.tryCreate();
        }else if(rightSide.units.size()==0){
            setState(6);
        }else{
            Reinforcement.tryCreate();
        }
    }

    public final void onEnter(){
        rightSide=new Army(false);
        leftSide=new Army(true);
        setState(1);
        tryLoadSlot();
        Gfx.requestImage(GameMap.levelIds[0],true);
        Gfx.requestImage(GameMap.levelIds[1],true);
        Gfx.loadImages(false);
    }

    private void paintSidePanel(Graphics graphics){
        Gfx.drawImage(graphics,panelX,panelY,45);
        Gfx.drawFrame(graphics,panelX-20,panelY+21,34,Gfx.packFrame(0,currentSide.side));
        int count;
        // The frame shown is the unit count minus one, and an empty army uses frame 9; e.g. 3
        // units draw frame 2.
        if((count=currentSide.units.size()-1)<0){
            count=9;
        }
        Gfx.drawFrame(graphics,panelX-Gfx.getSpriteWidth(43)+25,panelY+11,43+currentSide.side,count);
    }

    public final void onShotScored(int value,CombatUnit owner){
        // Only shots whose owner is on the right side are counted; a null owner is ignored.
        if((owner!=null)&&(owner.team==rightSide)){
            score+=value;
            totalScore+=value;
            hitCount++;
        }
    }

    /**
     * The order of fields must match readState exactly: counters, then the level, then a flag for
     * the current side, then the right army before the left.
     */
    public final void writeState(DataOutputStream stream)throws IOException{
        super.writeState(stream);
        stream.writeInt(levelIndex);
        stream.writeInt(round);
        stream.writeInt(kills);
        stream.writeInt(score);
        stream.writeLong(totalScore);
        stream.writeInt(hitCount);
        level.save(stream);
        stream.writeBoolean(currentSide==rightSide);
        rightSide.save(stream);
        leftSide.save(stream);
    }

    public final void readState(DataInputStream stream)throws IOException{
        super.readState(stream);
        levelIndex=stream.readInt();
        round=stream.readInt();
        kills=stream.readInt();
        score=stream.readInt();
        totalScore=stream.readLong();
        hitCount=stream.readInt();
        level.load(stream);
        boolean rightActive=stream.readBoolean();
        rightSide.load(stream);
        leftSide.load(stream);
        if(rightActive){
            currentSide=rightSide;
        }else{
            currentSide=leftSide;
        }
        // Relinking waits until both armies have been loaded.
        rightSide.relinkTargets();
        leftSide.relinkTargets();
    }

    /**
     * Entering a stage runs its setup once; stage 1 leads straight into stage 2, and stage 3 has
     * no setup.
     */
    private void setState(int state){
        stage=state;
        switch (stage) {
            case 1:
                // A null level is built with GameMap.create; an existing one only has its
                // collections reset.
                if(level==null){
                    GameMap.create(4,4);
                }else{
                    level.initCollections();
                }
                round=0;
                levelIndex=0;
                active=false;
                visible=false;
                rightSide.spawnUnits(0,level);
                setState(2);
                break;
            case 2:
                SoundManager.playSound(1);
                round++;
                // advance to the next level row once its first round is reached
                if(((levelIndex+1))<levelTable.length){
                    // At most one row is advanced per round; starting from stage 1, round 1 moves
                    // levelIndex to 1 and round 2 to 2, and from round 15 it stays on row 15, the
                    // last of 16.
                    if(levelTable[levelIndex+1][0]<=round){
                        levelIndex++;
                    }
                }
                paused=false;
                finished=false;
                frameCount=0;
                // Every round starts with the right side to move at full morale, and only the left
                // army gets new units.
                currentSide=rightSide;
                currentSide.morale=10000;
                currentSide.moraleTarget=10000;
                level.focus=null;
                level.pendingFocus=null;
                leftSide.spawnUnits(1,level);
                level.camera.follow(null,false);
                level.camera.setTarget(level.width>>1,level.height>>1);
                level.setMode(0);
                resetCursor(true);
                initPanel();
                leftSide.slideIn(true);
                rightSide.slideIn(true);
                break;
            case 4:
                finished=false;
                initPanel();
                leftSide.slideIn(true);
                rightSide.slideIn(true);
                if(cursorY!=Gfx.viewHeight>>1){
                    resetCursor(true);
                }
                break;
            case 5:
                placePanel();
                // Input is enabled only on the right side's turn; on the left side's turn a target
                // is picked at once.
                enabled=currentSide==rightSide;
                level.setMode(1);
                if(currentSide==leftSide){
                    leftSide.pickTarget();
                }
                break;
            case 6:
                SoundManager.playSound(4);
                phase=0;
                dragging=false;
                locked=false;
                finished=false;
                enabled=false;
                initPanel();
                resetCursor(true);
                rightSide.slideIn(true);
                resetScrollTarget();
                break;
            default:
                break;
    }
}

    private void endLevel(){
        // Clearing started stops update from calling this again; active then stops update's logic
        // and paint.
        started=false;
        active=true;
        HG.showScreen(6);
    }

    public final int getLeftMargin(){
        // With GameState.vibration set both margins are 0; otherwise round 1 gives 33 and 47,
        // shrinking to 5 and 5 from round 15.
        if(GameState.vibration){
            return 0;
        }
        return levelTable[levelIndex][1];
    }

    public final int getTopMargin(){
        if(GameState.vibration){
            return 0;
        }
        return levelTable[levelIndex][2];
    }

    public final int getStoreId(){
        return 2;
    }

    public final int getPanelWidth(){
        return Gfx.getSpriteWidth(45);
    }

    public final int getIconIndex(){
        if(stage==6){
            return 1;
        }
        return -1;
    }
}
