/*
 * Holds menu-side helpers: a sound timer ticked on each menu update, handlers for menu events and
 * options, key collection into HG.cheatCode, and painting of backgrounds, frames, titles and
 * soft-key overlays. paintFrame tiles a rectangular frame from sprite pieces and is shared by
 * paintGrid, paintTitle and GameState's pause and loading screens. layoutItems sets the menu
 * margins that paintGrid and paintTitle later read.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public final class RenderUtil {
    public static int timer = 0x7fffffff;

    public static void updateTimer(Menu menu)
    {
        if (!GameState.inGame && !HG.isSuspended())
        {
            // The countdown loses 30 per call; it starts at the largest int, so nothing fires
            // until openMainMenu or an event sets it to 0.
            timer -= 30;
            // While channel 0 is idle, a negative timer clears the sound and restarts the countdown
            // at 250; once it is down to 30 or less, sound 0 is selected again.
            if (!SoundManager.isPlaying(0))
                if (timer < 0)
                {
                    SoundManager.setCurrentSound(-1, false);
                    timer = 250;
                } else
                if (timer <= 30)
                    SoundManager.setCurrentSound(0, true);
        }
        switch (menu.stateId)
        {
        default:
            break;
        }
    }

    public static void handleEvent(Menu menu, int eventType)
    {
        // The plugin hook runs for every event, before the event is handled.
        PluginBridge.addMenuItem(menu);
        switch (eventType)
        {
        default:
            return;

        case 14:
            HG.backupOptions();
            return;

        case 11:
            // Opening state 11 clears any key code collected earlier.
            HG.cheatCode = 0L;
            return;

        case 13:
            return;

        case 9:
            GameState.loadScores();
            // The scores are listed only if at least one of the four is nonzero.
            boolean hasScores = GameState.bestRounds != 0 || GameState.bestKills != 0 || GameState.bestScore != 0 || GameState.bestPointsPerHit != 0;
            if (hasScores)
            {
                int markerHeight = Gfx.getFontHeight(2) / 2;
                menu.leftResult = 3;
                menu.leftKey = 0x500a;
                int stat[] = {
                    10, GameState.bestRounds, 57, GameState.bestKills, 58, GameState.bestScore, 56, GameState.bestPointsPerHit
                };
                // pairs of label text id and value
                for (int i = 0; i + 1 < stat.length; i += 2)
                {
                    menu.addItem(new TextLabel(stat[i]));
                    // The value is shown as text indented by two spaces under its label.
                    menu.addItem(new TextLabel((new StringBuffer("  " )).append(stat[i + 1]).toString()));
                    // Markers go between pairs, not after the last one.
                    if (i + 2 < stat.length)
                        menu.addItem(new Marker(markerHeight));
                }

                break;
            } else
            {
                // Without scores only message 59 is shown and the left soft key is cleared.
                menu.leftResult = 0;
                menu.leftKey = -1;
                menu.addItem(new TextLabel(59));
            }
            break;

        case 5:
            menu.insertItem(new TextLabel((new StringBuffer("(c) " )).append("28-04-2010 16:06:53".substring(6, 10)).toString()), 0);
            // The version comes from the MIDlet-Version application property.
            menu.insertItem(new TextLabel(HG.instance.getAppProperty("MIDlet-Version")), 3);
            break;

        case 6:
            GameState.inGame = false;
            break;
        }
    }

    public static void handleOption(int eventType)
    {
        switch (eventType)
        {
        case 10:
            GameState.musicOn = !GameState.musicOn;
            // Each toggle is followed by command 4101.
            HG.handleCommand(4101, -1);
            return;

        case 11:
            GameState.soundEffects = !GameState.soundEffects;
            HG.handleCommand(4101, -1);
            return;

        case 12:
            GameState.vibration = !GameState.vibration;
            HG.handleCommand(4101, -1);
            return;

        case 13:
            (((BattleScene) GameState.currentScene).currentSide).moraleTarget = 10000;
            HG.handleCommand(4101, -1);
            return;
        }
    }

    public static boolean handleKeyInput(Menu menu, int key)
    {
        boolean consumed = false;
        switch (menu.stateId)
        {
        default:
            break;

        case 11:
            // typed keys are collected as hex digits and checked as a code
            if (key >= 14)
            {
                // Each key adds one hex digit on the right; keys 15 then 17 give 0x13, and the
                // oldest digits shift out past 16 digits.
                HG.cheatCode <<= 4;
                HG.cheatCode |= key - 14;
                if (GameState.checkCheat(HG.cheatCode))
                {
                    HG.showScreen(15);
                    HG.cheatCode = 0L;
                }
            }
            break;
        }
        return consumed;
    }

    public static void paintGrid(Graphics g, Menu menu)
    {
        // The <= bounds add one extra row and column, so the tiled background covers the view
        // edges.
        int bFrameDX = Gfx.getFrameWidth(6, 0);
        int bFrameDY = Gfx.getFrameHeight(6, 0);
        int w = Gfx.viewWidth;
        int h = Gfx.viewHeight;
        int dx = 0;
        int dy = 0;
        for (int row = 0; row <= h; row += bFrameDY)
        {
            for (int col = 0; col <= w; col += bFrameDX)
            {
                Gfx.drawFrame(g, dx, dy, 6, 0);
                dx += bFrameDX;
            }

            dx = 0;
            dy += bFrameDY;
        }
        int marginLeft = menu.marginLeft;
        // Margins become corner coordinates, with the top raised by 10.
        int marginTop = menu.marginTop - 10;
        int marginRight = Gfx.viewWidth - menu.marginRight;
        int marginBottom = Gfx.viewHeight - menu.marginBottom;
        switch (menu.mode)
        {
        default:
            paintFrame(g, false, marginLeft, marginTop, marginRight, marginBottom);
            return;

        case 4:
            paintFrame(g, true, marginLeft, marginTop, marginRight, marginBottom);
            return;
        }
    }

    // Tiles a frame from corner, edge and middle pieces of the frame sprites.
    public static void paintFrame(Graphics g, boolean frameType, int x1, int y1, int x2, int y2)
    {
        int startX = x1;
        int startY = y1;
        int maxX = x2;
        int maxY = y2;
        int blockX;
        int rowHeight;
        int subRowHeight;
        int stride;
        // The true type draws every piece from sprite 4; the false type uses sprite 2 with sprite
        // 3 for sub-rows, and stride 2 alternates the side pieces with blockRow.
        if (frameType)
        {
            blockX = Gfx.getFrameWidth(4, 0);
            rowHeight = Gfx.getFrameHeight(4, 0x4000);
            subRowHeight = Gfx.getFrameHeight(4, 0x4003);
            stride = 1;
        } else
        {
            blockX = Gfx.getFrameWidth(2, 0);
            rowHeight = Gfx.getFrameHeight(2, 0);
            subRowHeight = Gfx.getFrameHeight(3, 0);
            stride = 2;
        }
        int blockRow = 0;
        int x = startX;
        int y;
        for (y = startY; y < maxY;)
        {
            int subRow = 0;
            int subFrame = 0;
            // The first row uses top pieces (0), a row whose height reaches maxY uses bottom
            // pieces (32), the row before it is drawn as a sub-row, and other rows use middle
            // pieces (16).
            if (startY == y)
            {
                subFrame = 0;
            } else
            if (y + rowHeight >= maxY)
            {
                subFrame = 32;
            } else
            if (y + rowHeight + rowHeight >= maxY)
            {
                subRow = 1;
                blockRow++;
                if (frameType)
                    subFrame = 16;
            } else
            {
                if (frameType)
                    subRow = 1;
                subFrame = 16;
            }
            for (; x < maxX; x += blockX)
            {
                int idx;
                int fr;
                // The left column uses piece 0, a block reaching maxX uses piece 2, and others use
                // piece 1, so the bottom-right piece is frame 34.
                if (startX == x)
                {
                    idx = 0;
                    fr = 0 + blockRow % stride;
                } else
                if (x + blockX >= maxX)
                {
                    idx = 2;
                    fr = 3 + blockRow % stride;
                } else
                {
                    idx = 1;
                    fr = 2;
                }
                if (frameType)
                    Gfx.drawFrame(g, x, y, 4, idx + subFrame);
                else
                if (subRow != 0)
                    Gfx.drawFrame(g, x, y, 3, fr << 4);
                else
                    Gfx.drawFrame(g, x, y, 2, idx + subFrame);
            }

            // x resets at the start of each row.
            x = startX;
            if (subRow != 0)
                y += subRowHeight;
            else
                y += rowHeight;
        }

    }

    public static void paintTitle(Graphics g, Menu menu)
    {
        String title = null;
        if ((title = menu.getTitle()) != null)
        {
            int titleX = 0;
            int spriteHeight = Gfx.getSpriteHeight(0);
            // The title baseline is 10 pixels above the bottom of the header sprite.
            int titleY = spriteHeight - 10;
            int maxWidth = Gfx.viewWidth;
            int fontHeight = Gfx.getFontHeight(2) + 10;
            menu.paintTitle(g, titleX, titleY, maxWidth, fontHeight, 2, 1, Gfx.getColor(10), Gfx.getColor(11));
        }
        switch (menu.mode)
        {
        default:
            Gfx.drawImage(g, Gfx.viewWidth / 2, 0, 0);
            break;

        case 3:
            g.setColor(0x808080);
            Gfx.drawHatch(g, 0, 0, Gfx.viewWidth, Gfx.viewHeight);
            paintFrame(g, false, menu.marginLeft, menu.marginTop - 10, Gfx.viewWidth - menu.marginRight, Gfx.viewHeight - menu.marginBottom + 10);
            break;

        case 4:
            Gfx.drawImage(g, Gfx.viewWidth / 2, 0, 0);
            break;
        }
        // Items are painted after the background and title.
        menu.paint(g);
    }

    public static void paintOverlay(Graphics g, Menu menu)
    {
        // Scroll arrows sit at the bottom centre; the soft-key frames at the bottom corners are
        // drawn only when their result is not -1.
        Gfx.setViewClip(g);
        int lr = menu.getLeftResult();
        int rr = menu.getRightResult();
        if (menu.canScrollDown)
            Gfx.drawFrame(g, Gfx.viewWidth / 2 + 2, Gfx.viewHeight, 1, 5);
        if (menu.canScrollUp)
            Gfx.drawFrame(g, (Gfx.viewWidth / 2 - 2) - Gfx.getSpriteWidth(1), Gfx.viewHeight, 1, 4);
        if (lr != -1)
            Gfx.drawFrameAligned(g, 1, -1 + Gfx.viewHeight, 1, lr, Graphics.BOTTOM | Graphics.LEFT);
        if (rr != -1)
            Gfx.drawFrameAligned(g, Gfx.viewWidth - 1, Gfx.viewHeight - 1, 1, rr, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static byte[] createDefaultBuffer()
    {
        // Entries 3, 4 and 5 keep Java's default of 0.
        byte array[] = new byte[9];
        array[8] = -1;
        array[6] = 0;
        array[7] = 0;
        array[1] = 1;
        array[2] = 0;
        array[0] = 0;
        return array;
    }

    public static void layoutItems(Menu menu)
    {
        int cdx = Gfx.getFrameWidth(2, 0);
        int defaultMargin = 8;
        int viewWidth = Gfx.viewWidth;
        int width = cdx * 3;
        int rem = viewWidth - width;
        // With cdx 16 and view width 240, rem is 192 and the margin is (192-32)/2 = 80; below 16
        // it stays 8.
        if (rem >= cdx * 3)
            defaultMargin = (rem - (cdx << 1)) / 2;
        else if (rem >= cdx << 1)
            defaultMargin = (rem - cdx) / 2;
        else if (rem >= 16)
            defaultMargin = rem / 2;
        switch (menu.mode)
        {
        default:
            menu.marginLeft = defaultMargin;
            menu.marginRight = defaultMargin;
            menu.marginBottom = Gfx.getSpriteHeight(1) + 10;
            // Menu states 6 and 11 leave no room for a title row.
            if (menu.stateId == 6 || menu.stateId == 11)
                menu.marginTop = 0;
            else
                menu.marginTop = Gfx.getFontHeight(2) + 5;
            menu.marginTop += Gfx.getSpriteHeight(0);
            break;

        case 3:
            // Mode 3 uses a quarter of the view height above and below, and hides the menu.
            menu.marginTop = menu.marginBottom = Gfx.viewHeight / 4;
            menu.marginLeft = defaultMargin;
            menu.marginRight = defaultMargin;
            menu.visible = false;
            break;
        }

    }

    public static void setupItem(Menu menu)
    {
        switch (menu.mode)
        {
        default:
            break;

        case 3:
            menu.centerContent(2);
            break;
        }
    }
}
