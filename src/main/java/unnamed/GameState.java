/*
 * Holds the game's shared static state: the current battle scene, option flags and the best-score
 * record. Game stage 0 routes update, key and paint calls to currentScene; other stages do nothing
 * here. switchScene builds a scene in numbered steps: image requests, plugin loading, scene
 * creation with initGame, then onEnter. handleGameEvent turns menu commands into option changes,
 * dialogs, saves and score resets. Scores are four ints in record 1, read by loadScores and
 * written by saveScores, which keeps the higher of each value unless forced. The pause and loading
 * screens are laid out from view size, frame sprite sizes and wrapped text.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game flags, best-score record and screen painting for scene, loading and pause.
 */
public final class GameState {
    public static BattleScene currentScene;
    public static boolean inGame = false;
    public static boolean soundEffects = false;
    public static boolean vibration = false;
    public static boolean musicOn = false;
    public static boolean loadSavedGame;
    public static int bestRounds;
    public static int bestKills;
    public static int bestScore;
    public static int bestPointsPerHit;
    private static int progressStart;
    private static int loadedPercent;

    public static void updateScene()
    {
        switch (HG.getStage())
        {
        default:
            break;

        case 0:
            currentScene.update();
            break;
        }
    }

    public static void openMainMenu()
    {
        // Both branches reset RenderUtil.timer to 0, which starts the menu sound countdown in
        // RenderUtil.updateTimer; in the first branch option 4 becomes 100 only if it was 0.
        if (Config.startWithSound)
        {
        	RenderUtil.timer = 0;
            HG.setOption(0, 0);
            if (HG.getOption(4) == 0)
            	HG.setOption(4, 100);
        } else
        {
        	RenderUtil.timer = 0;
            HG.setOption(2, 1);
            HG.setOption(1, 0);
            HG.setOption(4, 0);
            HG.setOption(5, 0);
        }
        
        HG.push(new Menu(6));
    }

    public static int switchScene(int key, int extra)
    {
        switch (key)
        {
        default:
            return -1;

        case 0:
            // Step 0 only queues images for loading.
            Gfx.requestImagesByMask(32, true);
            Gfx.requestImagesByMask(1, true);
            Gfx.requestImage(6, true);
            Gfx.requestImage(41, true);
            break;

        case 1:
            PluginBridge.loadSelected();
            break;

        case 2:
            HG.setSuspended(false);
            // An extra of 1 builds a GameScreen and 0 a BattleStage; any other value keeps the
            // existing currentScene.
            if (extra == 1)
                currentScene = new GameScreen();
            else if (extra == 0)
                currentScene = new BattleStage();
            currentScene.initGame();
            // Only this step returns something other than -1.
            return 12288;

        case 3:
            currentScene.onEnter();
            break;
        }
        return -1;
    }

    public static void finishLoading(int type)
    {
        switch (type)
        {
        case 0:
        	// Only type 0 has any effect.
        	HG.skipSplash = true;
            break;
        }
    }

    public static void handleGameEvent(int command, int extra)
    {
        switch (command)
        {
        default:
            return;

        // Command 5 goes straight to the shared tail: pop the screen and show screen 6.
        case 5:
            break;

        case 15:
        	// The same option changes as the second branch of openMainMenu, followed by resetting
        	// state 6 on the current screen.
        	RenderUtil.timer = 0;
            HG.setOption(2, 1);
            HG.setOption(1, 0);
            HG.setOption(4, 0);
            HG.setOption(5, 0);
            HG.currentScreen().setState(6, false);
            return;

        case 14:
        	// The same option changes as the first branch of openMainMenu.
        	RenderUtil.timer = 0;
            HG.setOption(0, 0);
            if (HG.getOption(4) == 0)
            	HG.setOption(4, 100);
            HG.currentScreen().setState(6, false);
            return;

        case 9:
            // The forced write below stores zero for all four records, so clearing bestRounds
            // first changes nothing in the outcome.
            bestRounds = 0;
            // Forced write zeroes all four records even though only bestRounds is cleared first.
            saveScores(0, 0, 0, 0, true);
            Menu menu = HG.currentScreen();
            menu.popState();
            return;

        case 6:
            // The slot is saved only if a scene exists; the command then takes the shared tail
            // like command 5.
            if (currentScene != null)
                currentScene.saveSlot();
            break;

        case 2:
            // Commands 2 and 3 open the same dialog and differ only in the loadSavedGame flag.
            loadSavedGame = false;
            HG.startDialog(0, 8194, extra);
            return;

        case 3:
            loadSavedGame = true;
            HG.startDialog(0, 8194, extra);
            return;

        case 4:
            // With extra 0, a present record 2 opens menu 7; without a record the dialog opens as
            // for a new game.
            if (MathUtil.hasRecord(extra + 2))
            {
            	HG.push(new Menu(extra + 7));
                return;
            } else
            {
                loadSavedGame = false;
                HG.startDialog(0, 8194, extra);
                return;
            }
        }
        
        // Reached only by commands 5 and 6.
        HG.popScreen();
        HG.showScreen(6);
    }

    public static boolean dispatchKey(int key, boolean doublePress, boolean repeat)
    {
        boolean consumed = false;
        switch (HG.getStage())
        {
        default:
            break;

        case 0:
            // Key 13 stops all sounds and shows screen 11 whether or not the scene consumed it.
            consumed = currentScene.handleKey(key, doublePress, repeat);
            switch (key)
            {
            case 13:
                SoundManager.stopAll();
                HG.showScreen(11);
                break;
            }
            break;
        }
        return consumed;
    }

    // Compares the collected key code with the cheat code.
    public static boolean checkCheat(long code)
    {
        // HG.cheatCode is built four bits per key in RenderUtil.handleKeyInput; a match prints to
        // the console and returns true.
        if (code == 0xa1337aL)
        {
            System.out.println("cheat");
            return true;
        } else
        {
            return false;
        }
    }

    public static void paintScene(Graphics g)
    {
        switch (HG.getStage())
        {
        default:
            break;

        case 0:
            // The background is filled before the scene paints over it.
            Gfx.fillView(g, 0x8080ff);
            currentScene.paint(g);
            break;
        }
    }

    public static int prepareProgress(int code)
    {
        // The start tick and the share of loaded sprites are kept for the default case of
        // paintLoading.
        progressStart = HG.tick;
        loadedPercent = 0;
        int loaded = 0;
        int count = Gfx.getSpriteCount();
        for (int i = 0; i < count; i++)
            if (Gfx.isImageLoaded(i))
                loaded++;

        // The guard avoids dividing by zero; 3 of 4 sprites loaded gives 75.
        if (count > 0)
            loadedPercent = (loaded * 100) / count;
        int max;
        switch (code)
        {
        default:
            max = 0;
            break;

        case 0:
            // Code 0 gives a maximum of 50; any other code gives 0.
            max = 50;
            break;
        }
        return max;
    }

    public static void paintFillBars(Graphics g, int code, int value, int max)
    {
        switch (code)
        {
        default:
            break;

        case 0:
            g.setColor(Gfx.getColor(9));
            // Value 0 with max 0 also takes this branch, so that case never reaches the division
            // below.
            if (value == max)
            {
                g.fillRect(0, 0, Gfx.viewWidth, Gfx.viewHeight);
                break;
            }
            // Two bars close in from top and bottom, each value/max of half the height; at value ==
            // max the whole view is filled at once.
            int barHeight = value != 0 ? ((Gfx.viewHeight * value) / max) / 2 : 0;
            g.fillRect(0, 0, Gfx.viewWidth, barHeight);
            g.fillRect(0, Gfx.viewHeight - barHeight, Gfx.viewWidth, barHeight);
            break;
        }
    }

    public static void paintPaused(Graphics g)
    {
        // The pause box is drawn over the painted screen stack.
        HG.paintStack(g);
        int cx = 0;
        int cy = 0;
        g.setColor(Gfx.getColor(9));
        Gfx.drawHatch(g, cx, cy, Gfx.viewWidth, Gfx.viewHeight);
        Gfx.drawImage(g, Gfx.viewWidth / 2, cy, 0);
        int dx = Gfx.getFrameWidth(2, 0);
        int dy = Gfx.getFrameHeight(2, 0);
        // The wrap width is the view width cut down to a whole number of frame widths, less 48.
        int width = Gfx.viewWidth - Gfx.viewWidth % dx - 48;
        String win[] = Strings.wrapText((new StringBuffer(String.valueOf(Strings.get(85)))).append('\n').append('\n').append(Strings.get(86)).append(' ').append(KeyInput.describeKeys(1, -1)).append('\n').append('\n').toString(), Gfx.getFont(0), width - 10);
        int top = Gfx.getSpriteHeight(0);
        int areaHeight = Gfx.viewHeight - top;
        int h = Gfx.getFontHeight(0);
        int lineHeight = Gfx.getFontHeight(0);
        // cy is the baseline of the last line; the block is centred in the area below the header
        // sprite and drawn upward.
        cy = top + (areaHeight + (win.length - 1) * h) / 2;
        // widen the box in frame steps until every line fits
        width = dx * 3;
        for (int i = 0; i < win.length; i++)
        {
            // Each line needs its width plus 48; the box grows in dx steps, so with dx 10 a line
            // of width 100 needs 148 and width goes from 30 to 150.
            for (int idx = 0x30 + Gfx.stringWidth(win[i], Gfx.getFont(0)); idx > width; width += dx);
        }

        // When the box would not fit, the whole view is filled instead of framing the text.
        if (width >= Gfx.viewWidth)
        {
            g.setColor(Gfx.getColor(9));
            g.fillRect(0, 0, Gfx.viewWidth, Gfx.viewHeight);
        } else
        {
            cx = (Gfx.viewWidth - width) / 2;
            RenderUtil.paintFrame(g, false, cx, cy - lineHeight * win.length - dy / 2, cx + width, cy + dy / 2);
        }
        // Lines are drawn bottom to top, lifting cy by one line each time.
        for (int i = win.length; --i >= 0;)
        {
            Gfx.drawText(g, Gfx.viewWidth / 2, cy, win[i], 0, 3, 1, Gfx.getColor(23), Gfx.getColor(12));
            cy -= lineHeight;
        }

    }

    public static void paintLoading(Graphics g, int code, int value)
    {
        // The bar is two thirds of the view width and centred; with view width 240 it is 160 wide
        // at x 40, and value 50 fills 80.
        int barWidth = (Gfx.viewWidth << 1) / 3;
        int barX = (Gfx.viewWidth - barWidth) / 2;
        int filled = barWidth * value / 100;
        switch (code)
        {
        case 0:
            Image logo = HG.getSplash();
            Gfx.fillView(g, 0xffffff);
            // The bar sits 10 pixels below the bottom of the centred splash image.
            int barY = (Gfx.viewHeight + logo.getHeight()) / 2 + 10;
            g.setColor(0x6989af);
            g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            g.fillRect(barX, barY, filled, 5);
            try
            {
                String text = Strings.get(75);
                Gfx.drawText(g, Gfx.viewWidth / 2, barY + 5 + 5, text, 0, 17, 0, 0x6989af, 0x6989af);
            }
            catch (Exception e) { }
            break;

        case 1:
            break;

        default:
            // The screen is drawn when at most 75 percent of sprites were loaded at
            // prepareProgress, or once 500 ticks have passed since then.
            if (loadedPercent <= 75 || progressStart + 500 <= HG.tick)
            {
                g.setColor(0x808080);
                Gfx.drawHatch(g, 0, 0, Gfx.viewWidth, Gfx.viewHeight);
                int dy = Gfx.getFrameHeight(2, 0);
                int dx = Gfx.getFrameWidth(2, 0);
                int left = Gfx.viewWidth % dx / 2;
                int lineHeight = Gfx.getFontHeight(0);
                int startY = 0;
                int maxY = Gfx.viewHeight;
                int my = 0 + (maxY - lineHeight / 2) / 2 - 5;
                // keep the bar below the header sprite
                if (my < Gfx.getSpriteHeight(0))
                {
                    startY = Gfx.getSpriteHeight(0);
                    maxY = Gfx.viewHeight - startY;
                    my = startY + (maxY - lineHeight / 2) / 2 - 5;
                }
                // The text starts half a line below the centre, under the bar.
                int ey = startY + (maxY + lineHeight / 2) / 2;
                int x = left + 24 + 5;
                int eleww = Gfx.viewWidth - (x << 1);
                int eleh = 5;
                int elew = eleww * value / 100;
                String lines[] = Strings.wrapText(Strings.get(75), Gfx.getFont(0), Gfx.viewWidth - left - dx);
                RenderUtil.paintFrame(g, false, left, my - dy, Gfx.viewWidth - left, my + dy + lines.length * lineHeight);
                g.setColor(Gfx.getColor(24));
                g.drawRect(x - 2, my - 2, eleww + 3, eleh + 3);
                g.fillRect(x, my, elew, eleh);
                for (int i = 0; i < lines.length; i++)
                {
                    Gfx.drawText(g, Gfx.viewWidth / 2, ey + i * lineHeight, lines[i], 0, 17, 0, Gfx.getColor(24), Gfx.getColor(24));
                }
            }
            break;
        }
    }

    public static boolean loadScores()
    {
        boolean result = true;
        // With no record yet, zeros are written and the result of that save is returned.
        if (MathUtil.hasRecord(1))
        {
        	DataInputStream dis = MathUtil.openInput(1);
            try
            {
                bestRounds = dis.readInt();
                bestKills = dis.readInt();
                bestScore = dis.readInt();
                bestPointsPerHit = dis.readInt();
            }
            catch (Throwable t)
            {
                // Any read error makes the result false; values already read stay set.
                result = false;
            }
            try
            {
                // The stream is closed whether or not reading succeeded.
                dis.close();
            }
            catch (Exception e) { }
        } else
        {
            result = saveScores(0, 0, 0, 0, true);
        }
        return result;
    }

    public static boolean saveScores(int rounds, int kills, int score, int pointsPerHit, boolean force)
    {
        if (!force)
        {
            // Without force each of the four values is kept as the higher of old and new on its
            // own; best kills 5 and new kills 3 keeps 5.
            if (rounds <= bestRounds)
                rounds = bestRounds;
            if (kills <= bestKills)
                kills = bestKills;
            if (score <= bestScore)
                score = bestScore;
            if (pointsPerHit <= bestPointsPerHit)
                pointsPerHit = bestPointsPerHit;
        }
        bestRounds = rounds;
        bestKills = kills;
        bestScore = score;
        bestPointsPerHit = pointsPerHit;
        boolean s = false;
        try
        {
        	DataOutputStream dos = MathUtil.openOutput(1);
            dos.writeInt(bestRounds);
            dos.writeInt(bestKills);
            dos.writeInt(bestScore);
            dos.writeInt(bestPointsPerHit);
        	// s becomes true only after all four writes and the close succeed; any failure is
        	// swallowed and false is returned.
        	MathUtil.closeStore();
            s = true;
        }
        catch (Throwable t) { }
        return s;
    }
}
