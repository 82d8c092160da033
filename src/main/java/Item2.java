/*
 * Keeps the player's item records and the helpers that read, look up, classify and encode them.
 * readItem parses one record from a DataInputStream into an Item2, and the static bagItems,
 * wornItems and stallItems tables hold such records keyed by Integer. The slot, first-id and
 * amount lookups search only bagItems, while encodeItems packs any table's entries that have a
 * positive shopCount into a hex string. categoryOfId maps id ranges to an index into
 * categoryNames, isSellable builds on it, and slotNameOf picks a label by its own thresholds.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Item2
{

    /**
     * Keyed by Integer slot number with Item2 values; findBySlot builds its key the same way.
     */
    public static Hashtable bagItems = new Hashtable();
    public static Hashtable wornItems = new Hashtable();
	public static Hashtable stallItems = new Hashtable();
    /**
     * Indexed by the values categoryOfId returns.
     */
    public static final String categoryNames[]={"BUG","用品","任务","货物","道具","服装","资源","论坛道具","生产工具"};
    public static byte categoryCounts[];
	public int itemId;
    public byte slotKey;
    public byte amount;
    public int price;
    public String name;
    public String description;
    public byte requiredStat;
    public short requiredValue;
    public byte shopCount;

    public Item2()
    {
        shopCount = 0;
    }

    /**
     * Fields are read in a fixed order, and the discarded reads are needed so every later field
     * stays aligned: dropping one shifts price, the required pair and both strings. The id is read
     * as a signed short.
     */
    public static final Item2 readItem(DataInputStream dis)
        throws Exception
    {
        Item2 item = new Item2();
        item.itemId = dis.readShort();
        item.slotKey = dis.readByte();
        dis.readByte();
        item.amount = dis.readByte();
        dis.readShort();
        dis.readShort();
        dis.readShort();
        dis.readByte();
        dis.readByte();
        item.price = dis.readInt();
        dis.readByte();
        dis.readByte();
        dis.readShort();
        dis.readShort();
        item.requiredStat = dis.readByte();
        item.requiredValue = dis.readShort();
        item.name = dis.readUTF();
        item.description = dis.readUTF();
        return item;
    }

    /**
     * Output is a count byte followed by six bytes per entry: key byte, shopCount byte and
     * four-byte price. Entries with shopCount 0 or less are skipped, so two listed items give 1 +
     * 12 = 13 bytes. An empty string comes back when nothing was counted.
     */
    public static final String encodeItems(Hashtable items)
    {
        byte count = 0;
        byte data[] = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // Placeholder for the count, patched at data[0] once the loop knows how many entries
            // were written.
            dos.writeByte(0);
            for(Enumeration keys = items.keys(); keys.hasMoreElements();)
            {
                Integer key = (Integer)keys.nextElement();
                Item2 item = (Item2)items.get(key);
                if(item.shopCount <= 0)
                    continue;
                dos.writeByte(key.intValue());
                dos.writeByte(item.shopCount);
                dos.writeInt(item.price);
                count++;
            }

            data = baos.toByteArray();
            data[0] = count;
        }
        catch(Exception ex) { }
        GameState.closeOutputStream(dos);
        GameState.closeOutputStream(baos);
        if(count <= 0)
            return "";
        else
            return GameState.toHex(data);
    }

    public static final Item2 findBySlot(int slot)
    {
        return (Item2)bagItems.get(new Integer(slot));
    }

    /**
     * Hashtable enumeration order is not insertion order, so when several slots hold the id, which
     * one is returned is not fixed.
     */
    public static final Item2 findFirstByItemId(int itemId)
    {
        Item2 item;
        for(Enumeration items = bagItems.elements(); items.hasMoreElements();)
        {
            item = (Item2)items.nextElement();
            if(item.itemId == itemId)
                return item;
        }

        return null;
    }

    public static final int sumAmountById(int itemId)
    {
        int count = 0;
        Item2 item;
        for(Enumeration items = bagItems.elements(); items.hasMoreElements();)
        {
            item = (Item2)items.nextElement();
            if(item.itemId == itemId)
                count += item.amount;
        }

        return count;
    }

    /**
     * Ranges are half-open and tried in order: 3500 gives 1 and 19950 gives 7. Ids of 0 or less,
     * 18999, 20000 to 20999 and 23000 upward fall through to 0.
     */
    public static final byte categoryOfId(int itemId)
    {
        if(itemId >= 1 && itemId < 3000)
            return 2;
        if(itemId >= 3000 && itemId < 6000)
            return 1;
        if(itemId >= 6000 && itemId < 17500)
            return 5;
        if(itemId >= 17500 && itemId < 18999)
            return 3;
        if(itemId >= 19000 && itemId < 19500)
            return 4;
        if(itemId >= 19500 && itemId < 19900)
            return 8;
        if(itemId >= 19900 && itemId < 20000)
            return 7;
        if(itemId >= 21000 && itemId < 23000)
            return 6;
        else
            return 0;
    }

    /**
     * Only categories 3, 4 and 5 are refused; any other result of categoryOfId, including 0,
     * counts as sellable.
     */
    public static final boolean isSellable(int itemId)
    {
        byte category = categoryOfId(itemId);
        return category == 2 || category == 1 || category == 0 || category == 8 || category == 6 || category == 7;
    }

    /**
     * Thresholds run from highest down and the first one met wins: 0x4074 is 16500, 0x3e80 is
     * 16000, 0x3a98 is 15000 and 0x32c8 is 13000. For example, 15500 gets the third label, and
     * every id from 11000 up to 14999 gets the same label.
     */
    public static final String slotNameOf(int itemId)
    {
        
        if(itemId >= 0x4074)
            return "装饰";
        if(itemId >= 0x3e80)
            return "头饰";
        if(itemId >= 0x3a98)
            return "小饰品";
        if(itemId >= 0x32c8)
            return "服装";
        if(itemId >= 11000)
            return "服装";
        if(itemId >= 10000)
            return "发型";
        else
            return "手套";
    }
    public int listId;
}
