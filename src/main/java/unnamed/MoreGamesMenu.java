package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "More games" in-game menu. Driven by the {@code moregames.*}
 * properties in {@code mi}; renders a paged list of related games with
 * launch buttons, soft-key icons, and per-page background/desc colors.
 */
public final class MoreGamesMenu {
    /**
     * String id of the label of the menu item added by {@link #addMenuItem(Menu)}.
     */
    private int labelId;

    /**
     * Direct URL opened instead of the game list, if configured.
     */
    private String url;

    /**
     * Current state of the menu; -1 when unavailable.
     */
    private int state;

    /**
     * Number of entries: the games listed in mi, plus one for the
     * operator if configured.
     */
    private int gameCount;

    /**
     * Properties parsed from mi.
     */
    private Hashtable properties;

    /**
     * Sprite sheet containing the soft button icons.
     */
    private Image softKeyImage;

    /**
     * Icon shown for the currently selected game or operator.
     */
    private Image gameIcon;

    /**
     * X of the text clip rectangle.
     */
    private int clipX;

    /**
     * Y of the text clip rectangle.
     */
    private int clipY;

    /**
     * Width of the text clip rectangle.
     */
    private int clipW;

    /**
     * Height of the text clip rectangle.
     */
    private int clipH;

    /**
     * Pixels the description has scrolled.
     */
    private int scrollOffset;

    /**
     * Time left before scrolling starts.
     */
    private int scrollTimer;

    /**
     * Wrapped description lines.
     */
    private String[] lines;

    /**
     * Width of one slice of {@link #softKeyImage}.
     */
    private int keyWidth;

    /**
     * Height of {@link #softKeyImage}.
     */
    private int keyHeight;

    /**
     * 1-based index of the selected entry.
     */
    private int selected;

    /**
     * Whether a full-page message is shown.
     */
    private boolean showingDetail;

    /**
     * Whether the current platform can open a URL.
     */
    private boolean canRequest;

    /**
     * Whether an exit message is shown before opening a link.
     */
    private boolean exitEnabled;

    /**
     * Whether only entries that have a link are listed.
     */
    private boolean imageLinks;

    /**
     * Background and text colors for the game, operator and
     * no-browser pages.
     */
    private int[] colors;
    /**
     * Cached "Visit" label.
     */
    private String visitText;
    /**
     * Cached "Back" label.
     */
    private String backText;

    public MoreGamesMenu() {
        // The menu stays at -1 until initialize succeeds. addMenuItem(Menu) adds no item while the
        // state is -1.
        state = -1;
        gameCount = 0;
        properties = null;
        softKeyImage = null;
        gameIcon = null;
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        scrollOffset = 0;
        scrollTimer = 0;
        lines = null;
        keyWidth = 0;
        keyHeight = 0;
        // Entries are 1-based. With an operator configured, the operator is the last entry, at
        // index gameCount.
        selected = 1;
        showingDetail = false;
        canRequest = true;
        exitEnabled = false;
        imageLinks = false;
        colors = new int[6];
    }

    /**
     * Reads the configuration and decides between a single direct URL
     * and an in-app game list.
     */
    public final void initialize() {
        properties = new Hashtable();
        // If mi is missing, empty or unreadable, the menu stays unavailable.
        if (!readConfig()) {
            state = -1;
            return;
        }
        String name = lookup("moregames.name");
        if (name == null)
            labelId = 64;
        else
            labelId = Strings.intern(name, false);
        // A direct URL, resolved first and then read from mi, selects state 0. The game list is
        // then never parsed, so gameCount stays 0.
        url = MathUtil.resolveKey(lookup("moregames.url.jad.key"));
        if (url == null)
            url = lookup("moregames.url");
        if (url != null) {
            if (!isHttp(url) && imageLinks)
                return;
            state = 0;
            return;
        }
        if (lookup(
                "moregames.hook.images.and.link") != null &&
                lookup(
                        "moregames.hook.images.and.link")
                        .equals("true"))
            imageLinks = true;
        int billableCount = 0;
        // Games must be numbered from 1 without gaps. The loop stops at the first index whose name
        // is missing.
        for (int idx = 0; lookup("moregames.game." + (++idx) +
                ".name") != null; ) {
            String jadKey = lookup("moregames.game." + idx + ".link.jad.key");
            String remoteUrl = lookup(jadKey);
            if (imageLinks && !isHttp(remoteUrl) &&
                    !isHttp(lookup("moregames.game." + idx + ".link")))
                billableCount++;
            gameCount++;
        }
        if (billableCount == gameCount && imageLinks) {
            gameCount = 0;
            return;
        }
        String opName = lookup("moregames.operator.name");
        // The operator is counted after the "games available" total, as one extra entry at the
        // end.
        if (opName != null)
            gameCount++;
        String visitVal = lookup("moregames.text.visit");
        if (visitVal != null)
            visitText = visitVal;
        String backVal = lookup("moregames.text.back");
        if (backVal != null)
            backText = backVal;
        String reqVal = lookup("moregames.device.platformrequest");
        if (reqVal != null) {
            canRequest = reqVal.equals("true");
        }
        String exitVal = lookup("moregames.text.exitapp");
        if (exitVal != null)
            exitEnabled = true;
        if (imageLinks) {
            // This loop has no bound. It ends only when some entry from the initial selection
            // onward has a link.
            while (getLink(selected) == null) {
                selected++;
            }
        }
        String colorVal = null;
        // Colors are hex digits without a prefix, such as "ff0000". A malformed value throws
        // NumberFormatException out of initialize before the state is set.
        colorVal = lookup("moregames.color.game.bg");
        if (colorVal != null)
            colors[0] = Integer.parseInt(colorVal, 16);
        else
            colors[0] = 0;
        colorVal = lookup("moregames.color.game.desc");
        if (colorVal != null)
            colors[1] = Integer.parseInt(colorVal, 16);
        else
            colors[1] = 0xffffff;
        colorVal = lookup("moregames.color.operator.bg");
        if (colorVal != null)
            colors[2] = Integer.parseInt(colorVal, 16);
        else
            colors[2] = 0;
        colorVal = lookup("moregames.color.operator.desc");
        if (colorVal != null)
            colors[3] = Integer.parseInt(colorVal, 16);
        else
            colors[3] = 0xffffff;
        colorVal = lookup("moregames.color.na.bg");
        if (colorVal != null)
            colors[4] = Integer.parseInt(colorVal, 16);
        else
            colors[4] = 0;
        colorVal = lookup("moregames.color.na.desc");
        if (colorVal != null)
            colors[5] = Integer.parseInt(colorVal, 16);
        else
            colors[5] = 0xffffff;
        // State 2 means the in-app game list is used.
        state = 2;
    }

    /**
     * Adds the "More Games" item to the menu when any links are
     * available.
     *
     * @param menu the menu to update; ignored unless its state id is 6
     */
    public final void addMenuItem(Menu menu) {
        if (menu == null || state == -1)
            return;
        if (url == null && gameCount == 0)
            return;
        switch (menu.stateId) {
            case 6: {
                // On a non-empty menu, the item goes at position 2. On an empty menu, it goes at
                // position 0.
                int idx = menu.getItemCount();
                if (idx > 0)
                    idx = 2;
                // The item id differs between the direct-URL variant (state 0) and the list
                // variant.
                if (state == 0)
                    menu.insertItem(new Projectile(labelId, 24577, 0), idx);
                else
                    menu.insertItem(new Projectile(labelId, 24578, 0), idx);
                return;
            }
        }
    }

    /**
     * Reacts to a keypress routed through the surrounding menu.
     *
     * @param key the key code
     * @return {@code true} if the event was consumed and should not
     * bubble
     */
    public final boolean handleKey(int key) {
        if (showingDetail) {
            // On the message page, 12 opens the selected link if a URL can be requested, and 13
            // returns to the entry page.
            switch (key) {
                case 12:
                    if (canRequest) {
                        launch(selected);
                        return true;
                    }
                    break;
                case 13: {
                    // The clip is cleared so that loadSelected recomputes it for the entry page.
                    clipH = 0;
                    clipW = 0;
                    clipY = 0;
                    clipX = 0;
                    lines = null;
                    showingDetail = false;
                    loadSelected();
                    return true;
                }
            }
            return false;
        } else {
            switch (key) {
                case 3:
                    if (imageLinks) {
                        // Links are probed backwards, including index 0. Going below 0 wraps to
                        // gameCount + 1, and the loop continues until an entry with a link is
                        // found.
                        while (getLink(--selected) == null) {
                            if (selected < 0)
                                selected = gameCount + 1;
                        }
                    } else if (selected > 1)
                        selected--;
                    else
                        selected = gameCount;
                    loadSelected();
                    return true;
                case 4:
                    if (imageLinks) {
                        // Links are probed forwards. Passing gameCount wraps to 0 so that the scan
                        // starts again from the lowest index.
                        while (getLink(++selected) == null) {
                            if (selected > gameCount)
                                selected = 0;
                        }
                    } else if (selected < gameCount)
                        selected++;
                    else
                        selected = 1;
                    loadSelected();
                    return true;
                case 12: {
                    if (gameCount > 0) {
                        String opRaw = lookup("moregames.operator.name");
                        // If the operator is the only entry and no URL can be requested, the key
                        // is consumed with no effect.
                        if (opRaw != null && gameCount == 1) {
                            if (!canRequest)
                                return true;
                            if (exitEnabled)
                                showMessage(lookup(
                                        "moregames.text.exitapp"));
                            else
                                launch(selected);
                        } else if (canRequest) {
                            if (exitEnabled)
                                showMessage(lookup(
                                        "moregames.text.exitapp"));
                            else
                                launch(selected);
                        } else if (opRaw != null && gameCount == selected)
                            return true;
                        else
                            showMessage(lookup(
                                    "moregames.text.nobrowser"));
                    }
                    // Key 12 is always consumed, even with no entries.
                    return true;
                }
                case 13:
                    // Key 13 leaves the menu.
                    PluginBridge.clearEnabled();
                    return true;
            }
            return false;
        }
    }

    /**
     * Opens the URL of the given game or operator.
     *
     * @param index 1-based index, or {@code gameCount} for the
     *              operator
     */
    private void launch(int index) {
        String url = getLink(index);
        // Null and empty links are ignored without opening anything.
        if (url != null && !url.equals("")) {
            UrlOpener.openUrl(url);
        }
    }

    /**
     * Renders the menu page, including icon, wrapped description,
     * arrow icons, and the appropriate soft-key hint.
     */
    public final void paint(Graphics g) {
        Gfx.setViewClip(g);
        // Game pages use colors 0 and 1. The operator page uses 2 and 3 when a URL can be
        // requested, or 4 and 5 otherwise.
        Gfx.fillView(g, colors[0]);
        g.setColor(colors[1]);
        if (!showingDetail) {
            String operatorName = lookup("moregames.operator.name");
            if (operatorName != null && selected == gameCount) {
                if (canRequest) {
                    Gfx.fillView(g, colors[2]);
                    g.setColor(colors[3]);
                } else {
                    Gfx.fillView(g, colors[4]);
                    g.setColor(colors[5]);
                }
                if (gameIcon != null)
                    g.drawImage(gameIcon, Gfx.viewWidth,
                            Gfx.viewHeight - keyHeight, 40);
            } else if (gameIcon != null)
                g.drawImage(gameIcon, Gfx.viewWidth >> 1, 5, 17);
        }
        paintScrollingText(g);
        boolean hasLink = false;
        // An entry counts as linked through its plain link or through a resolved link.jad.key.
        if (lookup("moregames.game." + selected + ".link") != null)
            hasLink = true;
        String jadKey = lookup("moregames.game." + selected +
                ".link.jad.key");
        if (jadKey != null && lookup(jadKey) != null)
            hasLink = true;
        // On the operator entry, the operator link decides the result alone, and only when a URL
        // can be requested.
        if (lookup("moregames.operator.link") != null &&
                selected == gameCount) {
            if (canRequest)
                hasLink = true;
            else
                hasLink = false;
        }
        if (showingDetail && !canRequest)
            hasLink = false;
        // With imageLinks, only entries with a link count, probing indexes 0..gameCount.
        int totalLinks = gameCount;
        if (imageLinks) {
            totalLinks = 0;
            for (int i = 0; i <= gameCount; i++) {
                if (getLink(i) != null)
                    totalLinks++;
            }
        }
        // Arrows appear only when there is more than one linked entry and more than one entry.
        if (softKeyImage != null && totalLinks > 1 && gameCount > 1 &&
                !showingDetail) {
            g.setClip(0, 0, keyWidth, Gfx.viewHeight);
            // The sheet has six slices of keyWidth. The clip shows one slice: slice 5 at the left
            // edge and slice 4 at the right edge.
            g.drawImage(softKeyImage, -(5 * keyWidth),
                    (Gfx.viewHeight >> 1) - (keyHeight >> 1), 20);
            g.setClip(Gfx.viewWidth - keyWidth, 0, keyWidth,
                    Gfx.viewHeight);
            g.drawImage(softKeyImage,
                    Gfx.viewWidth - keyWidth - 4 * keyWidth,
                    (Gfx.viewHeight >> 1) - (keyHeight >> 1), 20);
        }
        if (hasLink && softKeyImage != null) {
            g.setClip(0, Gfx.viewHeight - keyHeight, keyWidth, keyHeight);
            // Slice 0 is the bottom-left soft-key icon.
            g.drawImage(softKeyImage, 0 * keyWidth,
                    Gfx.viewHeight - keyHeight, 20);
        } else if (hasLink && softKeyImage == null &&
                visitText != null) {
            g.setClip(0, Gfx.viewHeight - keyHeight, Gfx.viewWidth,
                    keyHeight);
            // Anchor 36 is LEFT|BOTTOM, so the text sits in the bottom-left corner.
            g.drawString(visitText, 0, Gfx.viewHeight, 36);
        }
        if (softKeyImage != null) {
            g.setClip(Gfx.viewWidth - keyWidth, Gfx.viewHeight - keyHeight,
                    keyWidth, keyHeight);
            // Slice 1 is the bottom-right soft-key icon. It is drawn whenever the sheet loaded,
            // even without a link.
            g.drawImage(softKeyImage,
                    Gfx.viewWidth - keyWidth - 1 * keyWidth,
                    Gfx.viewHeight - keyHeight, 20);
        } else if (softKeyImage == null &&
                backText != null) {
            g.setClip(0, Gfx.viewHeight - keyHeight, Gfx.viewWidth,
                    keyHeight);
            g.drawString(backText, Gfx.viewWidth, Gfx.viewHeight, 40);
        }
    }

    /**
     * Draws the wrapped description inside the text clip rectangle,
     * scrolled by {@link #scrollOffset} and repeating after a gap of
     * two lines.
     */
    private void paintScrollingText(Graphics g) {
        if (lines != null) {
            int lineH = Gfx.getFontHeight(4);
            // Two extra blank rows form the gap before the text repeats. For example, 3 lines with
            // lineH 10 and offset 47 start at y = clipY - 7 with row index 4, which is blank.
            int rowCount = lines.length + 2;
            int y = clipY - scrollOffset % lineH;
            int line = scrollOffset / lineH % rowCount;
            g.setClip(clipX, clipY, clipW, clipH);
            g.setFont(Gfx.getFont(4));
            for (int row = 0; row < rowCount; row++) {
                if (line < lines.length)
                    Gfx.drawText(g, Gfx.viewWidth >> 1, y, lines[line], 4,
                            17, 0, g.getColor(), 0);
                y += lineH;
                // The line index wraps over rowCount, so the blank rows are drawn as gaps.
                if (++line >= rowCount)
                    line = 0;
            }
        }
    }

    public final void update() {
        // The timer drops 30 per update. 800 gives 27 updates before scrolling starts.
        if (lines == null || scrollTimer > 0) {
            scrollTimer -= 30;
            return;
        }
        int fontHeight = Gfx.getFontHeight(4);
        // Scrolling happens only when the text is taller than the clip.
        if (lines.length * fontHeight > clipH)
            scrollOffset++;
    }

    /**
     * Loads the soft-key icons and the selected entry's icon and
     * description, and restarts scrolling.
     */
    public final void loadSelected() {
        if (softKeyImage == null) {
            try {
                softKeyImage = Image.createImage("/mg/softkeyicons.png");
                // The sheet is six equal slices laid out side by side.
                keyWidth = softKeyImage.getWidth() / 6;
                keyHeight = softKeyImage.getHeight();
            } catch (Exception e) {
                softKeyImage = null;
                keyHeight = 0;
                keyWidth = 0;
            }
        }
        if (softKeyImage == null) {
            // Without the sheet, the key area is a square one font-4 row high. visitText and
            // backText are drawn in it instead of icons.
            keyHeight = Gfx.getFontHeight(4);
            keyWidth = keyHeight;
        }
        clipX = keyWidth;
        clipW = Gfx.viewWidth - 2 * clipX;
        clipY = 5;
        clipH = Gfx.viewHeight - (clipY + keyHeight);
        String description = "";
        String gameName = lookup(
                "moregames.game." + selected +
                        ".name");
        // With no entries, the jarsize1 text is shown instead of a description.
        if (gameCount == 0 &&
                lookup(
                        "moregames.text.jarsize1") != null)
            description = lookup("moregames.text.jarsize1");
        else if (gameName != null) {
            description = (String) properties.get(
                    "moregames.game.".concat(String.valueOf(String.valueOf(
                            selected))).concat(".desc"));
            try {
                gameIcon =
                        Image.createImage("/mg/game".concat(String.valueOf(
                                String.valueOf(selected))).concat(".png"));
                // Text starts 10 px below the game icon.
                clipY = gameIcon.getHeight() + 10;
            } catch (Exception e) {
                gameIcon = null;
            }
        } else if (lookup("moregames.operator.name") != null &&
                selected == gameCount) {
            if (canRequest)
                description = (String) properties.get(
                        "moregames.operator.desc");
            else
                description = (String) properties.get(
                        "moregames.text.nobrowser");
            try {
                gameIcon = Image.createImage("/mg/operator.png");
                clipY = 5;
            } catch (Exception e) {
                gameIcon = null;
            }
        }
        // clipH is recomputed after clipY changes. The bottom row is reserved only when text
        // labels replace the icons.
        clipH = Gfx.viewHeight - (clipY +
                (softKeyImage != null ? 0 : keyHeight));
        // If the description key is absent, lines keeps its previous value.
        if (description != null)
            lines = Strings.wrapText(description, Gfx.getFont(4), clipW);
        scrollOffset = 0;
        scrollTimer = 800;
    }

    /**
     * Handles a menu action: 1 opens the direct URL and exits the
     * application, any other value reloads the selected entry.
     */
    public final boolean handleAction(int action) {
        switch (action) {
            default:
                loadSelected();
                return true;
            case 1:
                if (url != null && url.length() != 0) {
                    // The exit steps run after the request whether or not openUrl throws.
                    try {
                        UrlOpener.openUrl(url);
                    } catch (Exception e) {
                        HG.running = false;
                        HG.instance.notifyDestroyed();
                        HG.instance.destroyApp(false);
                    }
                    HG.running = false;
                    HG.instance.notifyDestroyed();
                    HG.instance.destroyApp(false);
                }
                // Returns false for action 1 even after a URL was opened.
                return false;
        }
    }

    /**
     * Reads the bundled {@code mi} resource into {@link #properties}.
     *
     * @return {@code true} if the file was read
     */
    private boolean readConfig() {
        try {
            DataInputStream is = new DataInputStream(getClass()
                    .getResourceAsStream("/mi"));
            // Returns true once any bytes are available, even if parsing stopped early with an
            // exception.
            if (is.available() > 0) {
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("<readConfig> bytes: ");
                    sb.append(is.available());
                    sb.toString();
                    StringBuffer buf = new StringBuffer();
                    int code = 0;
                    // Each UTF-8 code point is appended as one char. Code points above 0xFFFF are
                    // cut to 16 bits by the cast.
                    while ((code = readUtf8Char(is)) != -1)
                        buf.append((char) code);
                    parseConfig(buf.toString());
                } catch (Exception e) {
                }
                is.close();
                return true;
            }
            is.close();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Parses {@code key=value\r\n} pairs from {@code content} and
     * stores them in {@link #properties}.
     */
    private void parseConfig(String content) {
        if (content == null)
            return;
        int cursor = 0;
        StringBuffer keyBuf = new StringBuffer();
        StringBuffer valBuf = new StringBuffer();
        while (true) {
            // Each entry must end with "\r\n", because the cursor skips two characters after '\r'.
            // The value is everything between '=' and '\r'. A later duplicate key replaces the
            // earlier one.
            int eq = content.indexOf('=', cursor);
            if (eq == -1)
                break;
            int lineEnd = content.indexOf('\r', cursor);
            // A last line without '\r' is dropped.
            if (lineEnd == -1)
                break;
            // A line without '=', such as a blank line, is skipped.
            if (eq > lineEnd) {
                cursor = lineEnd + 2;
                continue;
            }
            keyBuf.append(content.substring(cursor, eq));
            valBuf.append(content.substring(eq + 1, lineEnd));
            cursor = lineEnd + 2;
            properties.put(keyBuf.toString(), valBuf.toString());
            keyBuf = new StringBuffer();
            valBuf = new StringBuffer();
        }
    }

    /**
     * Looks up a key, preferring the value from
     * {@link MathUtil#resolveKey} over the parsed properties.
     */
    private String lookup(String key) {
        if (key == null || key.equals(""))
            return null;
        // Values from resolveKey take precedence over the same keys in mi.
        String resolved = MathUtil.resolveKey(key);
        if (resolved != null)
            return resolved;
        return (String) properties.get(key);
    }

    /**
     * Pulls one UTF-8 code point from {@code in}.
     *
     * @return the code point, or {@code -1} at end of stream or on a
     * read error
     */
    private static int readUtf8Char(InputStream in) {
        int b;
        int code = -1;
        boolean complete = false;
        try {
            int pending_bytes = 0;
            int acc = 0;
            while (!complete && (b = in.read()) != -1) {
                // Continuation bytes (10xxxxxx) fill the pending bits. For example, C3 A9 gives (3
                // << 6) | 41 = 0xE9. A stray continuation byte or an invalid lead byte resets the
                // state and is skipped.
                if (pending_bytes > 0 && (b & 192) == 128) {
                    pending_bytes--;
                    acc |= (b & 63) << pending_bytes * 6;
                    if (pending_bytes == 0) {
                        code = acc;
                        complete = true;
                    }
                } else {
                    acc = 0;
                    pending_bytes = 0;
                    if ((b & 128) == 0) {
                        code = b;
                        complete = true;
                    } else if ((b & 224) == 192) {
                        pending_bytes = 1;
                        acc = (b & 31) << 6;
                    } else if ((b & 240) == 224) {
                        pending_bytes = 2;
                        acc = (b & 15) << 12;
                    } else if ((b & 248) == 240) {
                        pending_bytes = 3;
                        acc = (b & 7) << 18;
                    }
                }
            }
        } catch (Exception e) {
        }
        return code;
    }

    /**
     * Looks up a game's or the operator's launch URL.
     *
     * @param index 1-based game index, or {@code gameCount} for the
     *              operator
     */
    private String getLink(int index) {
        String gKey = "moregames.game." + index + ".link.jad.key";
        // The value stored under link.jad.key is itself a key, so it is looked up a second time.
        String result = lookup(lookup(gKey));
        // The operator owns index gameCount whenever it is configured, and any game link at that
        // index is ignored.
        if (index == gameCount &&
                lookup("moregames.operator.name") != null) {
            result = lookup(
                    lookup("moregames.operator.link.jad.key"));
            if (result == null)
                result = lookup("moregames.operator.link");
        } else if (result == null) {
            gKey = "moregames.game." + index + ".link";
            result = lookup(gKey);
        }
        return result;
    }

    /**
     * Tests whether {@code url} starts with {@code http://}.
     */
    private static boolean isHttp(String url) {
        if (url == null)
            return false;
        return url.startsWith("http://");
    }

    /**
     * Opens the message screen with the given text filling the page.
     */
    private void showMessage(String message) {
        // The message fills the whole view, and the key rows are not reserved.
        clipX = 0;
        clipY = 0;
        clipW = Gfx.viewWidth;
        clipH = Gfx.viewHeight;
        showingDetail = true;
        lines = Strings.wrapText(message, Gfx.getFont(4), clipW);
        scrollOffset = 0;
        scrollTimer = 800;
    }
}
