package unnamed;

/**
 * A collision box of an object: its centre offset from the object and its half extents, in
 * hundredths of a pixel.
 *
 * <p>Values are multiplied by 100 on construction.
 */
public final class Margins {
    /**
     * Horizontal offset of the box centre, in hundredths of a pixel.
     */
    public int offsetX;

    /**
     * Vertical offset of the box centre, in hundredths of a pixel.
     */
    public int offsetY;

    /**
     * Half the box width, in hundredths of a pixel.
     */
    public int halfWidth;

    /**
     * Half the box height, in hundredths of a pixel.
     */
    public int halfHeight;

    /**
     * Creates an empty box at the object's centre.
     */
    public Margins() {
        // Zero stays zero, so this is the same as passing 0 hundredths.
        setValues(0, 0, 0, 0);
    }

    /**
     * Creates a box from whole pixel values.
     *
     * @param x the centre offset x, in pixels
     * @param y the centre offset y, in pixels
     * @param halfW half the width, in pixels
     * @param halfH half the height, in pixels
     */
    public Margins(int x, int y, int halfW, int halfH) {
        // Pixels become hundredths here. For example, 3 becomes 300. Pixel values beyond about
        // 21,474,836 overflow int.
        setValues(x * 100, y * 100, halfW * 100, halfH * 100);
    }

    /**
     * Stores the offset and the half extents.
     *
     * @param x the centre offset x, in hundredths of a pixel
     * @param y the centre offset y, in hundredths of a pixel
     * @param halfW half the width, in hundredths of a pixel
     * @param halfH half the height, in hundredths of a pixel
     */
    private void setValues(int x, int y, int halfW, int halfH) {
        // Multiplying then dividing by 100 gives back the input. The intermediate product
        // overflows int once the absolute value exceeds 21,474,836, and the stored value is then
        // wrong.
        offsetX = x * 100 / 100;
        offsetY = y * 100 / 100;
        halfWidth = halfW * 100 / 100;
        halfHeight = halfH * 100 / 100;
    }
}
