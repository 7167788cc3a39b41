/*
 * Shows a numeric setting as a percentage label with a slider bar beneath it, and moves it by one
 * step when key 3 (down) or key 4 (up) arrives. The value lives in the HG option at index key when
 * key is non-negative, otherwise in the local value field, and handleKey and paint read the same
 * source. Changing setting 4 or 5 adjusts the sound and resets the other setting of that pair to
 * its minimum, found by scanning the owner's items.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

/**
 * Widget showing a numeric value as "N%" and a slider bar
 * under it.
 *
 * <p>For settings 4 and 5 a change also updates the sound, and the
 * slider of the paired setting is reset to its smallest value.
 */
public final class SettingSlider extends Sprite {
    private byte key;
    private int step;
    private int maxValue;
    private int minValue;
    private int value;

    private SettingSlider() {
    }

    /**
     * @param settingKey setting index, or a negative value if
     *                   this slider does not store its value there
     * @param min        smallest allowed value
     * @param max        largest allowed value
     * @param fixedStep  used when {@code stepCount} is 0
     * @param stepCount  if non-zero, number of steps across the range
     */
    public SettingSlider(byte settingKey, int min, int max, int fixedStep,
            int stepCount) {
        ready = true;
        // Integer division: with min 0, max 100 and stepCount 3, step is 33, so presses give 33,
        // 66 and 99, and the next press is clamped to 100.
        if (stepCount != 0)
            fixedStep = (max - min) / stepCount;
        key = settingKey;
        minValue = min;
        maxValue = max;
        step = fixedStep;
    }

    public final void update() {
        // Two rows of font 2: the label row and the bar row that paint draws.
        height = Gfx.getFontHeight(2);
        height += Gfx.getFontHeight(2);
    }

    public final boolean handleKey(int keyCode) {
        int oldValue = (key >= 0) ? (int) HG.getOption(key) : value;
        int newValue = oldValue;
        switch (keyCode) {
            case 3:
                newValue -= step;
                if (newValue < minValue)
                    newValue = minValue;
                break;
            case 4:
                newValue += step;
                if (newValue > maxValue)
                    newValue = maxValue;
                break;
        }
        // Nothing is stored or played when the clamp leaves the value as it was, for example key 4
        // at maxValue.
        if (oldValue != newValue) {
            int next = newValue;
            if (next > maxValue)
                next = maxValue;
            if (next < minValue)
                next = minValue;
            value = next;
            if (key >= 0) {
                HG.setOption(key, value);
                int pairKey = -1;
                switch (key) {
                    case 5: {
                        pairKey = 4;
                        SoundManager.stopAll();
                        SoundManager.setVolume(key, 8);
                        break;
                    }
                    case 4:
                        pairKey = 5;
                        // Passes 1, or 0 when the owner's stack holds 6.
                        SoundManager.setVolume(key, !owner.stackContains(6) ? 1 : 0);
                        break;
                }
                // Only the paired slider's stored option is reset, to that slider's own minValue.
                if (pairKey != -1) {
                    for (int i = 0; i < owner.getItemCount(); i++) {
                        if (!(owner.getItem(i) instanceof SettingSlider)) {
                            continue;
                        }
                        SettingSlider s = (SettingSlider) owner.getItem(i);
                        if (s.key == pairKey) {
                            HG.setOption(s.key, s.minValue);
                            break;
                        }
                    }
                }
            }
        }
        // Returns false whether or not the value changed.
        return false;
    }

    public final void paint(Graphics g) {
        Menu.clipCenterY = Menu.clipOldY;
        // The percentage is taken against maxValue alone: value 50 with max 200 gives 25%, and a
        // non-zero minValue never shows as 0%.
        int pct = ((key >= 0) ? (int) HG.getOption(key) : value) * 100 / maxValue;
        owner.paintLine(g, pct + "%", 2, 17, isCurrent()
                ? 1 : 0, isCurrent() ? Gfx.getColor(17)
                : Gfx.getColor(14),
                Gfx.getColor(18), Menu.clipCenterY);
        // Advances the shared row cursor so the bar is drawn on the second row.
        Menu.clipOldY += Gfx.getFontHeight(2);
        int rowH = Gfx.getFontHeight(2);
        int barW = owner.viewWidth - 6;
        g.setColor(Gfx.getColor(20));
        g.fillRect(owner.viewLeft + 2, Menu.clipOldY + rowH / 2 - 1,
                owner.viewWidth - 4, 2);
        g.setColor(Gfx.getColor(19));
        g.fillRect(owner.viewLeft + 2, Menu.clipOldY, 2, rowH);
        g.setColor(Gfx.getColor(19));
        g.fillRect(owner.viewRight - 2 - 2, Menu.clipOldY, 2, rowH);
        // With viewWidth 100, barW is 94, and 50% puts the handle 5 + 90 * 50 / 100 = 50 pixels
        // from viewLeft.
        int handleX = 5 + (barW - 4) * pct / 100;
        // The selected slider gets a 6-pixel handle with a 4-pixel inner fill, and the others get
        // only the 4-pixel fill.
        if (isCurrent()) {
            g.setColor(Gfx.getColor(22));
            g.fillRect(owner.viewLeft + handleX - 3, Menu.clipOldY - 1, 6,
                    rowH + 2);
            g.setColor(Gfx.getColor(21));
            g.fillRect(owner.viewLeft + handleX - 2, Menu.clipOldY, 4, rowH);
        } else {
            g.setColor(Gfx.getColor(22));
            g.fillRect(owner.viewLeft + handleX - 2, Menu.clipOldY, 4, rowH);
        }
    }
}
