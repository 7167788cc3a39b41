/*
 * Fills a menu from a stream: a count byte, then for each item a type byte and a second byte,
 * followed by ints whose number depends on the type. Types 1, 2 and 3 set the title and the left
 * and right soft-key fields; the other listed types build sprites that are added to the menu in
 * stream order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectReader {
    protected static void readItems(Menu menu, DataInputStream is)
            throws IOException
    {
        // A signed byte count, so at most 127 items; a negative count adds nothing.
        byte size = is.readByte();
        for (int i = 0; i < size; i++)
        {
            byte type = is.readByte();
            byte sub = is.readByte();
            Sprite e = null;
            switch (type)
            {
            default:
                break;

            case 1:
                menu.setTitle(Strings.get(is.readInt()));
                break;

            case 110:
                // Every value is read as an int and then narrowed to byte or short where the
                // constructor needs it.
                e = new TextLabel(is.readInt(), (byte)is.readInt(), (byte)is.readInt());
                break;

            case 108:
                e = new SettingSlider((byte)is.readInt(), is.readInt(), is.readInt(), is.readInt(), is.readInt());
                break;

            case 101:
                e = new Hotspot(is.readInt(), is.readInt(), is.readInt());
                break;

            case 105:
                e = new Tile((short)is.readInt(), (short)is.readInt(), (byte)is.readInt());
                break;

            case 107:
                e = new Bullet(is.readInt(), is.readInt(), is.readInt());
                break;

            case 109:
                e = new Marker((byte)is.readInt());
                break;

            case 2:
                menu.leftResult = is.readInt();
                menu.leftKey = is.readInt();
                menu.leftKeyArg = is.readInt();
                break;

            case 3:
                menu.rightResult = is.readInt();
                menu.rightKey = is.readInt();
                menu.rightKeyArg = is.readInt();
                break;
            }
            // Only sprite-building types add an item; title and soft-key entries leave e null.
            if (e != null)
                menu.addItem(e);
        }

    }
}
