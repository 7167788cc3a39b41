/*
 * Runs a two-army battle match as a numbered stage machine. setState enters a stage and does its
 * one-off setup, update advances the level, slides, cursor and panel each frame and moves between
 * stages, handleKey routes keys by stage, and paint draws the level, side panel, armies and stage
 * messages. Stage 1 resets the match and falls straight into stage 2 (round start), 3 hands out
 * the turn, 4 is combat, 5 tallies a finished round and 6 leaves for screen 6. currentSide is the
 * army whose turn it is and is always set to leftSide or rightSide by setState, switchSide or
 * readState. writeState and readState must keep the same field order.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BattleScene {

    /** Round counter for the current match */
    private int roundCount;

    /** Rounds that ended with the right side holding more units */
    private int rightWins;

    /** Rounds that did not end with the right side holding more units */
    private int leftWins;

    /**
     * Adds a request for image 45 on top of the base setup; image 45 is the side panel that paint
     * draws and getPanelWidth measures.
     */
    public final void initGame() {
        super.initGame();
        Gfx.requestImage(45, true);
    }

    /**
     * Runs once per frame: the level, both army slides and the scroll advance in every stage, then
     * the stage block may change stage, and the alarm update runs last whatever the stage.
     */
    public final void update() {
        this.level.update();

        this.leftSide.stepSlide();
        this.rightSide.stepSlide();
        moveScroll();

        switch (this.stage) {
            case 2:
                movePanel();
                // Stage 3 begins on the frame moveCursor reports true.
                if (moveCursor()) {
                    setState(3);
                }
                break;

            case 3:
                movePanel();
                // A target at or past Gfx.viewHeight is the outgoing move, and its completion
                // starts combat (stage 4). For any other target, the first completed move sets
                // finished, so the side's sound (2 plus the side number) plays once and key 6 in
                // handleKey becomes active.
                if (this.cursorTargetY >= Gfx.viewHeight) {
                    if (moveCursor()) {
                        setState(4);
                    }
                } else if (moveCursor() && !this.finished) {
                    this.finished = true;
                    SoundManager.playSound(2 + this.currentSide.side);
                }
                break;

            case 4:
                movePanel();
                // The picked-up unit is cleared as soon as its indicator is made, so one pickup
                // yields one indicator.
                if (BattleScene.pickupUnit != null) {
                    Indicator.createRandom(BattleScene.pickupUnit);
                    BattleScene.pickupUnit = null;
                }

                // While the level is in state 3, animTime steps by 30 and wraps at 2400, so one
                // cycle lasts 80 frames.
                if (this.level.state == 3) {
                    this.animTime += 30;
                    if (this.animTime >= 2400) {
                        this.animTime -= 2400;
                    }
                }

                // Check morale; if depleted, force-end the turn
                if (this.currentSide.morale == 0 && this.level.state != 100) {
                    // Level state 100 is exempt from the morale check. Interaction mode is set
                    // back to 0 before the turn passes, so the next side starts stage 3 with the
                    // level in mode 0.
                    this.level.setMode(0);
                    switchSide();
                    setState(3);
                }
                break;

            case 5:
                movePanel();
                // Stage 5 takes two passes: the first completed cursor move sets finished; after
                // handleKey resets the cursor, a completed move to a target at or past the view
                // height leaves the stage.
                if (!this.finished && moveCursor()) {
                    this.finished = true;
                }
                if (this.finished && this.cursorTargetY >= Gfx.viewHeight && moveCursor()) {
                    // Another round starts only while neither win tally has reached one; otherwise
                    // stage 6 ends the match.
                    if (this.rightWins < 1 && this.leftWins < 1) {
                        setState(2);
                    } else {
                        setState(6);
                    }
                }
                break;
        }
        GameState.currentScene.updateAlarm();
    }

    public final void paint(Graphics g) {
        // Once stage 6 sets active, this scene draws nothing.
        if (this.active) {
            return;
        }

        this.level.render(g);
        this.currentSide.paintTargetMarker(g);

        // Draw the side indicator panel
        Gfx.drawImage(g, this.panelX, this.panelY, 45);
        Gfx.drawFrame(g, this.panelX - 20, this.panelY + 21, 34, Gfx.packFrame(0, this.currentSide.side));
        // The role icon frame is the unit count minus one, e.g. 3 units give frame 2; an empty
        // army uses frame 9.
        int roleIcon = this.currentSide.units.size() - 1;
        if (roleIcon < 0) {
            roleIcon = 9;
        }
        // Image 43 plus the side number picks that side's icon strip, placed so its right edge
        // lands 25 pixels right of panelX.
        Gfx.drawFrame(g, this.panelX - Gfx.getSpriteWidth(43) + 25, this.panelY + 11, 43 + this.currentSide.side, roleIcon);

        paintUnits(g);
        this.leftSide.paint(g);
        this.rightSide.paint(g);
        paintHud(g);

        if (this.scrollOffset >= 0) {
            paintTargets(g);
        }

        Army dominant;
        switch (this.stage) {
            case 2:
                paintMessage(g, Strings.get(5), Strings.get(7 + this.currentSide.side), this.currentSide.side);
                break;
            case 3:
                paintMessage(g, Strings.get(5), Strings.get(7 + this.currentSide.side), this.currentSide.side);
                break;
            case 5:
                // Show the side with more remaining units
                dominant = this.rightSide;
                // The left side needs strictly more units, so a tie shows the right side's
                // message.
                if (this.leftSide.units.size() > this.rightSide.units.size()) {
                    dominant = this.leftSide;
                }
                paintMessage(g, Strings.get(6), Strings.get(11 + dominant.side), dominant.side);
                break;
        }
    }

    public final void onEnter() {
        // Both armies exist before setState(1), whose switchSide walks their unit lists;
        // tryLoadSlot then runs on the freshly set-up match, and both level images are queued
        // before loading.
        this.rightSide = new Army(false);
        this.leftSide = new Army(true);
        setState(1);
        tryLoadSlot();

        Gfx.requestImage(GameMap.levelIds[0], true);
        Gfx.requestImage(GameMap.levelIds[1], true);
        Gfx.loadImages(false);
    }

    public final void onUnitDestroyed(CombatUnit unit) {
        // Emptying either army ends the round (stage 5); otherwise a reinforcement may be created.
        if (this.leftSide.units.size() == 0 || this.rightSide.units.size() == 0) {
            setState(5);
        } else {
            Reinforcement.tryCreate();
        }
    }

    /** Hands the turn to the other side and resets its morale and unit selection. */
    private void switchSide() {
        if (this.currentSide == this.rightSide) {
            this.currentSide = this.leftSide;
        } else {
            this.currentSide = this.rightSide;
        }

        // Reset morale for the newly active side
        this.currentSide.morale = 10000;
        this.currentSide.moraleTarget = 10000;

        // Clearing the level's focus, pending focus and state means no selection from the previous
        // side's turn carries over.
        this.level.focus = null;
        this.level.pendingFocus = null;
        this.level.state = 0;

        // Mark all units as not-yet-selected for the new turn
        int leftCount = this.leftSide.units.size();
        for (int i = 0; i < leftCount; i++) {
            ((CombatUnit)this.leftSide.units.elementAt(i)).selected = false;
        }
        int rightCount = this.rightSide.units.size();
        for (int i = 0; i < rightCount; i++) {
            ((CombatUnit)this.rightSide.units.elementAt(i)).selected = false;
        }

        resetSelection();
    }

    /**
     * Only in combat do keys reach the level, whose answer is returned; every other stage handles
     * keys here and reports false.
     */
    public final boolean handleKey(int keyCode, boolean isDown, boolean isHeld) {
        switch (this.stage) {
            case 4:
                return this.level.handleKey(keyCode);

            case 3:
                switch (keyCode) {
                    // Key 6 acts only after finished is set; clearing finished afterwards makes it
                    // act once per incoming move.
                    case 6:
                        if (this.finished) {
                            resetCursor(false);
                            placePanel();
                            this.currentSide.slideIn(false);

                            // Auto-focus closest unit from current camera cell
                            CombatUnit closest = this.currentSide.nearestUnit(
                                this.level.camera.viewX * 100,
                                this.level.camera.viewY * 100
                            );
                            if (closest != null) {
                                this.level.camera.follow(closest, true);
                            }
                            this.finished = false;
                        }
                        break;
                }
                break;

            case 5:
                // Dismiss the round-end panel
                if (this.finished && this.cursorTargetY <= Gfx.viewHeight) {
                    resetCursor(false);
                }
                break;
        }
        return false;
    }

    /**
     * Order must match readState exactly: base state, round and win counters, level, whether the
     * right side is active, then the right army before the left.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeInt(this.roundCount);
        out.writeInt(this.rightWins);
        out.writeInt(this.leftWins);
        this.level.save(out);
        out.writeBoolean(this.currentSide == this.rightSide);
        this.rightSide.save(out);
        this.leftSide.save(out);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        this.roundCount = in.readInt();
        this.rightWins = in.readInt();
        this.leftWins = in.readInt();
        this.level.load(in);
        boolean rightActive = in.readBoolean();
        this.rightSide.load(in);
        this.leftSide.load(in);

        if (rightActive) {
            this.currentSide = this.rightSide;
        } else {
            this.currentSide = this.leftSide;
        }

        // Relinking runs only after both armies are loaded, so it sees the whole restored state.
        this.rightSide.relinkTargets();
        this.leftSide.relinkTargets();
    }

    /**
     * The stage is assigned before its entry actions run; stage 1 calls straight into stage 2.
     */
    private void setState(int s) {
        this.stage = s;
        switch (this.stage) {
            case 1: // Initial setup: create level, reset counters, enter selection
                if (this.level == null) {
                    GameMap.create(4, 4);
                } else {
                    this.level.initCollections();
                }
                this.roundCount = 0;
                this.rightWins = 0;
                this.leftWins = 0;
                this.active = false;
                this.visible = false;

                // Randomly pick which side goes first
                if (MathUtil.random(2) == 1) {
                    this.currentSide = this.leftSide;
                } else {
                    this.currentSide = this.rightSide;
                }
                // switchSide swaps the sides, so the side chosen here is the one that does
                // not move first.
                switchSide();
                setState(2);
                break;

            case 2: // Starting round: spawn units and set up camera
                SoundManager.playSound(1);
                this.roundCount++;
                this.lastCell = 1500;
                BattleScene.paused = false;
                BattleScene.frameCount = 0;

                // The right army spawns with index 0 and the left with 1.
                this.rightSide.spawnUnits(0, this.level);
                this.leftSide.spawnUnits(1, this.level);

                this.level.camera.follow(null, false);
                // The camera aims at the level centre, e.g. a width of 640 gives x 320.
                this.level.camera.setTarget(this.level.width >> 1, this.level.height >> 1);
                this.level.setMode(0);

                resetCursor(true);
                initPanel();
                this.leftSide.slideIn(true);
                this.rightSide.slideIn(true);
                break;

            case 3: // Start of player's turn: slide in panels if needed
                this.finished = false;
                initPanel();
                this.leftSide.slideIn(true);
                this.rightSide.slideIn(true);
                // The cursor is recentred only when it is not already at half the view height.
                if (this.cursorY != Gfx.viewHeight >> 1) {
                    resetCursor(true);
                }
                break;

            case 4: // Combat phase: enable input and enter level interaction mode
                this.enabled = true;
                this.level.setMode(1);
                break;

            case 5: // Round end: play sound and slide panels in
                SoundManager.playSound(4);
                this.finished = false;
                this.blocked = false;
                resetCursor(true);
                initPanel();
                this.leftSide.slideIn(true);
                this.rightSide.slideIn(true);

                // Tally the round and give the turn to the side with fewer units
                if (this.rightSide.units.size() > this.leftSide.units.size()) {
                    this.rightWins++;
                    this.currentSide = this.leftSide;
                } else {
                    this.leftWins++;
                    this.currentSide = this.rightSide;
                }
                break;

            case 6: // Transition to the results/menu screen
                // Store slot 3, the id getStoreId returns, is deleted only when a saved game was
                // loaded.
                if (GameState.loadSavedGame) {
                    MathUtil.deleteSlot(3);
                }
                this.started = false;
                // Setting active stops paint from drawing this scene.
                this.active = true;
                HG.showScreen(6);
                break;
        }
    }

    public final int getStoreId() {
        return 3;
    }

    public final int getPanelWidth() {
        // Uses the width of image 45, the image drawn as the panel.
        return Gfx.getSpriteWidth(45);
    }

    public final int getIconIndex() {
        // Icon 1 shows during round end and -1 in every other stage.
        if (this.stage == 5) {
            return 1;
        }
        return -1;
    }
}
