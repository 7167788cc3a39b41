package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tile extends Sprite {

    /** Image id passed to Gfx */
    private int imageId;

    /** Frame index passed to Gfx */
    private int frame;

    /** Rendering flags: bit 0 = center align, bit 3 = anchor at the owner's right edge */
    private byte flags;

    public Tile() {
    }

    public Tile(int imageId, int frame, int flags) {
        this.imageId = imageId;
        this.frame = frame;
        this.flags = (byte)flags;
    }

    public final void update() {
        // The height is the frame height, refreshed on each update.
        this.height = Gfx.getFrameHeight(this.imageId, this.frame);
    }

    public final void paint(Graphics g) {
        int drawX;
        // Bit 3 wins over bit 0, and the flags are also passed on as the drawing alignment.
        if ((this.flags & 8) != 0) {
            drawX = this.owner.viewRight;
        } else if ((this.flags & 1) != 0) {
            drawX = this.owner.viewLeft + this.owner.viewWidth / 2;
        } else {
            drawX = this.owner.viewLeft;
        }
        Gfx.drawFrameAligned(g, drawX, Menu.clipOldY, this.imageId, this.frame, this.flags);
    }
}
