package unnamed;

/**
 * Four-sided margin or padding (left, top, right, bottom), in
 * hundredths of a pixel.
 *
 * <p>Values are multiplied by 100 on construction.
 */
public final class Margins {
    /**
     * Left side, in hundredths of a pixel.
     */
    public int offsetX;

    /**
     * Top side, in hundredths of a pixel.
     */
    public int offsetY;

    /**
     * Right side, in hundredths of a pixel.
     */
    public int halfWidth;

    /**
     * Bottom side, in hundredths of a pixel.
     */
    public int halfHeight;

    /**
     * Creates zero margins on every side.
     */
    public Margins() {
        // Zero stays zero, so this is the same as passing 0 hundredths.
        setValues(0, 0, 0, 0);
    }

    /**
     * Creates margins from whole pixel values.
     *
     * @param l the left side, in pixels
     * @param t the top side, in pixels
     * @param r the right side, in pixels
     * @param b the bottom side, in pixels
     */
    public Margins(int l, int t, int r, int b) {
        // Pixels become hundredths here. For example, 3 becomes 300. Pixel values beyond about
        // 21,474,836 overflow int.
        setValues(l * 100, t * 100, r * 100, b * 100);
    }

    /**
     * Stores the four sides.
     *
     * @param l the left side, in hundredths of a pixel
     * @param t the top side, in hundredths of a pixel
     * @param r the right side, in hundredths of a pixel
     * @param b the bottom side, in hundredths of a pixel
     */
    private void setValues(int l, int t, int r, int b) {
        // Multiplying then dividing by 100 gives back the input. The intermediate product
        // overflows int once the absolute value exceeds 21,474,836, and the stored value is then
        // wrong.
        offsetX = l * 100 / 100;
        offsetY = t * 100 / 100;
        halfWidth = r * 100 / 100;
        halfHeight = b * 100 / 100;
    }
}
