/*
 * Base for menu items: an item is attached to its Menu with setOwner, reports focusability from
 * ready, keeps an enabled flag and a height, and has no-op update, key, activate and paint
 * behaviour for subclasses to override.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    protected boolean ready = false;

    private boolean enabled = true;

    protected int height = 0;

    protected Menu owner;

    protected Sprite() {
    }

    public final void setOwner(Menu menu) {
        this.owner = menu;
    }

    public void update() {
    }

    public final boolean isFocusable() {
        return this.ready;
    }

    public final boolean isCurrent() {
        // setOwner must have run first, since this compares against the owner's selected item.
        if (this == this.owner.getSelectedItem()) {
            return true;
        }
        return false;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * Activation does nothing and returns false unless a subclass says otherwise.
     */
    public boolean activate() {
        return false;
    }

    public void paint(Graphics g) {
    }
}
