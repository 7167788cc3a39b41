/*
 * A sprite that shows a string, given directly or looked up by id through Strings, wrapped to its
 * owner's view width in the chosen font and alignment. update must run before paint because it
 * builds the wrapped lines, and it sets the height to the line count times the font height, e.g. 3
 * lines at a font height of 12 give 36.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends Sprite {
    private String text;
    private String[] lines;
    private byte alignment;
    private byte fontId;
    private byte align=0;
    private int color =Gfx.getColor(0xc);
    private int scroll =0;

    public TextLabel() {
        
    }

    public TextLabel(int textId) {
        this(textId,4);
    }

    /**
     * alignment is dropped and 4 is passed in its place.
     */
    private TextLabel(int textId,int alignment) {
        this(textId,4,4);
    }

    public TextLabel(int textId,int alignment,int fontId) {
        this(Strings.get(textId), alignment,fontId);
    }

    public TextLabel(String value) {
        this(value,4);
    }

    public TextLabel(String value, int alignment) {
        this(value,alignment, 4);
    }

    private TextLabel(String value,int alignment,int fontId) {
        text =value;
        this.alignment =(byte) alignment;
        this.fontId =(byte) fontId;
    }

    public final void update() {
        lines = Strings.wrapText(text,Gfx.getFont(fontId), owner.viewWidth);
        height = lines.length*Gfx.getFontHeight(fontId);
    }

    public final void paint(Graphics graphics) {
        owner.paintLines(graphics, lines, fontId,alignment,0,color,0);
    }
}
