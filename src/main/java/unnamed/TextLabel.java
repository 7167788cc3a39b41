package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapped block of text whose height is recalculated from the container's text width.
 */
public class TextLabel extends Sprite {
    private String text;
    private String[] lines;
    private byte wrap;
    private byte lineHeight;
    private byte align=0;
    private int anchorX =Gfx.getColor(0xc);
    private int scroll =0;

    public TextLabel() {
        
    }

    public TextLabel(int textId) {
        this(textId,4);
    }

    /**
     * wrapCols is dropped and 4 is passed in its place.
     */
    private TextLabel(int textId,int wrapCols) {
        this(textId,4,4);
    }

    public TextLabel(int textId,int wrapCols,int rowHeight) {
        this(Strings.get(textId), wrapCols,rowHeight);
    }

    public TextLabel(String value) {
        this(value,4);
    }

    public TextLabel(String value, int wrapCols) {
        this(value,wrapCols, 4);
    }

    private TextLabel(String value,int wrapCols,int rowHeight) {
        text =value;
        wrap =(byte) wrapCols;
        lineHeight =(byte) rowHeight;
    }

    public final void update() {
        // Rewraps on every update, so changes to the container's width show up at once.
        lines = Strings.wrapText(text,Gfx.getFont(lineHeight), owner.viewWidth);
        // The height needed is the line count times the font height.
        priority = lines.length*Gfx.getFontHeight(lineHeight);
    }

    public final void paint(Graphics graphics) {
        owner.paintLines(graphics, lines, lineHeight,wrap,0,anchorX,0);
    }
}
