/*
 * Holds one game unit's stats, grid position and parent–child links, plus static tables and
 * player-wide stats shared by every unit. Units are read from a DataInputStream by readOne,
 * readBasic or readArray, and loadAll places them in the static tables. linkTree then rebuilds
 * parent and child links from parentId, which readOne clears. getStat and addStat map a numeric
 * stat type to a field, mixing per-unit fields with static player-wide ones that readPlayerStats
 * fills.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Units live in three lookups: bySerial keyed by serial for full records, slots keyed by slotIndex
 * for short records, and byCell keyed by packed grid position for serials below 100.
 */
public final class Unit {
    public byte kind = 0;
    public int serial = -1;
    public byte level = 0;
    public byte faction = -1;
    public byte camp = -1;
    public byte rarity = -1;
    // 格子坐标
    public byte gridX;
    public byte gridY;
    public byte emote = -1;
    public byte spriteFrame = 0;
    public boolean marked = false;

    /**
     * Points to the unit itself for a root with children, to another unit for a child, and is null
     * when unlinked; readOne resets it to null.
     */
    public Unit parent = null;

    /**
     * Child units in the order linkTree added them; nextSibling walks this list.
     */
    public Vector children = null;

    public static Hashtable bySerial = new Hashtable();
    public static Hashtable byCell = new Hashtable();
    /**
     * Sixteen fixed positions for short records, indexed by slotIndex 0..15.
     */
    public static Unit[] slots = new Unit[16];

    public static byte mailCount = 0;
    public static Vector pending = new Vector();
    public static int lastLocalSerial = -1000;
    public static boolean mailNoticeShown = false;
    public static byte status = 0;
    /**
     * readOne reuses this object for every record whose serial equals playerSerial, so it keeps
     * its identity across reloads.
     */
    public static Unit player = null;
    public static boolean statsLoaded = false;

    /**
     * Resets the lookup tables, the pending list and lastLocalSerial, recreating any collection
     * that is null.
     */
    public static final void clearAll() {
        if (bySerial == null) {
            bySerial = new Hashtable();
        }
        bySerial.clear();
        if (byCell == null) {
            byCell = new Hashtable();
        }
        byCell.clear();
        if (pending == null) {
            pending = new Vector();
        }
        pending.removeAllElements();
        lastLocalSerial = -1000;
        // The slots array itself is kept and only its sixteen entries are cleared; player, seed
        // and the static stats are left untouched.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    /**
     * For a root, returns its own first child, so calling it on a root starts a walk over its
     * children. For a child, returns the element after this one in the parent's list. Example:
     * children [a, b, c] gives b → c and c → null, since the loop stops before the last index.
     * Returns null when unlinked, when the parent has no children, or when this unit is not in the
     * list.
     */
    public final Unit nextSibling() {
        if (parent == null) {
            return null;
        }
        Vector children;
        if ((children = parent.children) != null && children.size() > 0) {
            if (parent == this) {
                return (Unit) children.elementAt(0);
            }
            for (int i = 0; i < children.size() - 1; i++) {
                if (children.elementAt(i) == this) {
                    return (Unit) children.elementAt(i + 1);
                }
            }
            return null;
        }
        return null;
    }

    public static final Enumeration allEntries() {
        if (bySerial == null) {
            bySerial = new Hashtable();
        }
        return bySerial.elements();
    }

    /**
     * Removes only the bySerial entry; byCell and slots keep any reference to the same unit, and
     * parent and children links are not touched.
     */
    public static final void removeEntry(Unit entry) {
        bySerial.remove(new Integer(entry.serial));
    }

    /**
     * A root points to itself and therefore answers false here.
     */
    public final boolean hasParent() {
        if (parent != null && parent != this) {
            return true;
        }
        return false;
    }

    public final boolean isRoot() {
        if (parent == this) {
            return true;
        }
        return false;
    }

    public final boolean isOrphan() {
        if (parent == null) {
            return true;
        }
        return false;
    }

    /**
     * bySerial is searched first; slots is the fallback for units that were only loaded from short
     * records.
     */
    public static final Unit findById(int serial) {
        if (bySerial == null) {
            bySerial = new Hashtable();
        }
        Unit unit;
        if ((unit = (Unit)bySerial.get(new Integer(serial))) != null) {
            return unit;
        }
        for (int i = 0; i < 16; i++) {
            if ((unit = slots[i]) != null && unit.serial == serial) {
                return unit;
            }
        }
        return null;
    }

    /**
     * When several pending units share the serial, the first one with a non-null children list is
     * returned at once; otherwise the last match in list order is returned. Example: pending holds
     * serial 5 twice, neither with children, so the second one is returned.
     */
    public static final Unit findPending(int serial) {
        Unit match = null;
        if (pending == null) {
            return null;
        }
        Enumeration entries = pending.elements();
        while (entries.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) entries.nextElement()).serial != serial) {
                continue;
            }
            match = unit;
            if (unit.children != null) {
                return unit;
            }
        }
        return match;
    }

    /**
     * Searches bySerial only, in Hashtable order, so with duplicate names which unit is returned
     * is not fixed. name must not be null, since equals is called on it.
     */
    public static final Unit findByName(String name) {
        Enumeration entries = bySerial.elements();
        while (entries.hasMoreElements()) {
            Unit unit = (Unit) entries.nextElement();
            if (name.equals(unit.name)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Matches only units in bySerial whose flags have the 64 bit set; findAtWithFlag does the same
     * test with a mask the caller gives.
     */
    public static final Unit findAt(byte x, byte y) {
        Enumeration entries = bySerial.elements();
        while (entries.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) entries.nextElement()).gridX == x && (unit.gridY == y && (unit.flags & 64) != 0)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * A mask with several bits matches when any one of them is set.
     */
    public static final Unit findAtWithFlag(byte x, byte y, int flag) {
        Enumeration entries = bySerial.elements();
        while (entries.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) entries.nextElement()).gridX == x && (unit.gridY == y && (unit.flags & flag) != 0)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Full records carry a short count and go into bySerial. Short records carry a byte count and
     * go into slots, and are not stored there when slotIndex is outside 0..15. A negative count
     * reads nothing.
     */
    public static final void loadAll(DataInputStream stream, boolean fullRecords, int playerSerial) throws Exception {
        if (bySerial == null) {
            bySerial = new Hashtable();
        }
        if (byCell == null) {
            byCell = new Hashtable();
        }
        short count;
        if (fullRecords) {
            count = stream.readShort();
        } else {
            count = stream.readByte();
        }

        for (int i = 0; i < count; i++) {
            Unit unit;
            // Units with a serial below 100 also enter byCell under the key gridY << 8 | gridX;
            // for example gridX 3 and gridY 2 give 2*256+3 = 515. Short records carry no grid
            // bytes, so the key uses whatever position the unit already held.
            if ((unit = readOne(stream, fullRecords, playerSerial, false)).serial < 100) {
                byCell.put(new Short((short)(unit.gridY << 8 | unit.gridX)), unit);
            }
            if (fullRecords) {
                bySerial.put(new Integer(unit.serial), unit);
            } else if (unit.slotIndex >= 0 && unit.slotIndex <= 15) {
                slots[unit.slotIndex] = unit;
            }
        }
    }

    /**
     * Must run after loadAll, because readOne clears every parent and children link. Only units
     * with serial 1000 or more are linked as children, and a parent is looked up through findById,
     * so it may come from bySerial or slots. A unit that already has a parent, or whose parent is
     * not found, is skipped. parentId -1 means detached, and parentId equal to the unit's own
     * serial makes it a root.
     */
    public static final void linkTree(boolean fullRecords) {
        Enumeration entries = bySerial.elements();
        while (entries.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) entries.nextElement()) == null || unit.serial < 1000) {
                continue;
            }
            if (unit.parentId == -1) {
                unit.parent = null;
                unit.children = null;
            } else if (unit.parentId == unit.serial) {
                unit.parent = unit;
                if (unit.children == null) {
                    unit.children = new Vector();
                }
            } else {
                Unit parentUnit;
                if (unit.parent != null || (parentUnit = findById(unit.parentId)) == null) {
                    continue;
                }
                unit.parent = parentUnit;
                // A parent found with parentId -1 is promoted to a root, so a child can attach to
                // a unit that had no link of its own.
                if (parentUnit.parentId == -1) {
                    parentUnit.parentId = parentUnit.serial;
                }
                if (parentUnit.parent == null && parentUnit.parentId == parentUnit.serial) {
                    parentUnit.parent = parentUnit;
                }
                if (parentUnit.children == null) {
                    parentUnit.children = new Vector();
                }
                // contains keeps a child from being added twice when linkTree runs again.
                if (!parentUnit.children.contains(unit)) {
                    parentUnit.children.addElement(unit);
                }
            }
        }

        // Second pass: a root whose children list is null or empty goes back to parent null, so
        // isRoot holds only for roots that have children.
        Enumeration cleanup = bySerial.elements();
        while (cleanup.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) cleanup.nextElement()).parent != unit || unit.children != null && !unit.children.isEmpty()) {
                continue;
            }
            unit.parent = null;
        }
    }

    /**
     * An unknown serial stores source itself. For a known serial the existing object is kept, and
     * only position, tree links, armor, facingDir, morale and description are copied from source;
     * hp, name, flags and the other fields stay as they were. Afterwards both units share the same
     * children Vector by reference.
     */
    public static final void mergeInto(Unit source) {
        if (source == null) {
            return;
        }
        Integer key = new Integer(source.serial);
        Unit existing;
        if ((existing = (Unit)bySerial.get(key)) == null) {
            bySerial.put(key, source);
            return;
        }
        existing.gridX = source.gridX;
        existing.gridY = source.gridY;
        existing.pixelX = source.pixelX;
        existing.pixelY = source.pixelY;
        existing.parentId = source.parentId;
        existing.parent = source.parent;
        existing.children = source.children;
        existing.armor = source.armor;
        existing.facingDir = source.facingDir;
        existing.morale = source.morale;
        existing.description = source.description;
    }

    public static final Unit[] readArray(DataInputStream stream) throws Exception {
        Unit[] units = null;
        short count;
        if ((count = stream.readShort()) < 0) {
            return null;
        }
        // Index 0 is left null and units fill 1..count, so a count of 3 gives an array of length
        // 4. A count of 0 gives a one-element array holding only null, and a negative count
        // returns null.
        units = new Unit[count + 1];
        units[0] = null;
        for (int i = 1; i <= count; i++) {
            units[i] = readBasic(stream);
        }
        return units;
    }

    public byte slotIndex;
    public byte facingDir;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public byte armor;

    /**
     * Reuses the static player for playerSerial, else the unit findById returns, else a new Unit,
     * so references held elsewhere see the new values. Fields are read in wire order: serial, five
     * bytes, grid bytes in full records, name, then kind in full records. Other units add
     * slotIndex through maxMp, and full records continue with armor, facingDir, parentId and
     * description. The unit is not put into any table here.
     */
    public static final Unit readOne(DataInputStream stream, boolean fullRecords, int playerSerial, boolean keepGameMode) throws Exception {
        int serial;
        Unit unit;
        if ((serial = stream.readInt()) == playerSerial) {
            if (player == null) {
                player = new Unit();
            }
            unit = player;
        } else if ((unit = findById(serial)) == null) {
            unit = new Unit();
        }
        // Links are cleared so linkTree can rebuild them from parentId.
        unit.children = null;
        unit.parent = null;
        unit.serial = serial;
        unit.tier = stream.readByte();
        unit.hairStyle = stream.readByte();
        unit.faction = stream.readByte();
        unit.camp = stream.readByte();
        unit.rarity = stream.readByte();
        // grid coordinates are only present in full records
        if (fullRecords) {
            unit.gridX = stream.readByte();
            unit.gridY = stream.readByte();
            // Pixel position is the grid cell times 24; for example gridX 5 gives pixelX 120.
            unit.pixelX = unit.gridX * 24;
            unit.pixelY = unit.gridY * 24;
        }
        unit.name = stream.readUTF().trim();
        if (fullRecords) {
            unit.kind = stream.readByte();
            if (serial == playerSerial && !keepGameMode) {
                // keepGameMode lets a caller reload the player without switching the game mode.
                GameCanvas.setGameMode(unit.kind);
            }
        }
        // Serials below 100 end here, so they carry no slotIndex, stats or tree link.
        if (unit.serial < 100) {
            return unit;
        }
        unit.slotIndex = stream.readByte();
        unit.speed = stream.readShort();
        unit.strength = stream.readByte();
        unit.intellect = stream.readByte();
        unit.vitality = stream.readByte();
        unit.spirit = stream.readByte();
        unit.level = stream.readByte();
        unit.flags = stream.readInt();
        unit.hp = stream.readShort();
        unit.maxHp = stream.readShort();
        unit.mp = stream.readShort();
        unit.maxMp = stream.readShort();
        // Short records end after maxMp, with no armor, facingDir, parentId or description.
        if (!fullRecords) {
            return unit;
        }
        unit.armor = stream.readByte();
        unit.facingDir = stream.readByte();
        // Out-of-range facingDir values are forced to 0 so facingDir always stays within 0..3.
        if (unit.facingDir < 0 || unit.facingDir > 3) {
            unit.facingDir = 0;
        }
        unit.parentId = stream.readInt();
        unit.description = stream.readUTF().trim();
        // Only the player's full record carries the trailing seed int, and its name becomes
        // GameState.roleName.
        if (serial == playerSerial) {
            seed = stream.readInt();
            GameState.roleName = unit.name;
        }
        return unit;
    }

    /**
     * Always creates a new Unit and never touches the tables, player or game mode. Its layout
     * matches readOne's full record, except that the trailing seed int is read when the serial
     * equals GameState.saveKey rather than a player serial the caller gives.
     */
    public static final Unit readBasic(DataInputStream stream) throws Exception {
        Unit unit = new Unit();
        int serial = stream.readInt();
        unit.serial = serial;
        unit.tier = stream.readByte();
        unit.hairStyle = stream.readByte();
        unit.faction = stream.readByte();
        unit.camp = stream.readByte();
        unit.rarity = stream.readByte();
        unit.gridX = stream.readByte();
        unit.gridY = stream.readByte();
        unit.pixelX = unit.gridX * 24;
        unit.pixelY = unit.gridY * 24;
        unit.name = stream.readUTF().trim();
        unit.kind = stream.readByte();
        if (unit.serial < 100) {
            return unit;
        }
        unit.slotIndex = stream.readByte();
        unit.speed = stream.readShort();
        unit.strength = stream.readByte();
        unit.intellect = stream.readByte();
        unit.vitality = stream.readByte();
        unit.spirit = stream.readByte();
        unit.level = stream.readByte();
        unit.flags = stream.readInt();
        unit.hp = stream.readShort();
        unit.maxHp = stream.readShort();
        unit.mp = stream.readShort();
        unit.maxMp = stream.readShort();
        unit.armor = stream.readByte();
        unit.facingDir = stream.readByte();
        if (unit.facingDir < 0 || unit.facingDir > 3) {
            unit.facingDir = 0;
        }
        unit.parentId = stream.readInt();
        unit.description = stream.readUTF().trim();
        if (serial == GameState.saveKey) {
            seed = stream.readInt();
        }
        return unit;
    }

    public static int experience;
    public static int nextLevelExperience;
    public static short constitution;
    public static short agility;
    public static short wisdom;
    public static short attributePoints;
    public static int money;
    public static short reputation;

    /**
     * Read order defines the save layout: the player-wide stats, then the worn items, then the
     * bag items.
     */
    public static final void readPlayerStats(DataInputStream stream) throws Exception {
        experience = stream.readInt();
        nextLevelExperience = stream.readInt();
        constitution = stream.readShort();
        agility = stream.readShort();
        wisdom = stream.readShort();
        attributePoints = stream.readShort();
        money = stream.readInt();

        // The worn table is cleared even when the count is zero or negative, in which case no
        // items are read.
        byte wornCount = stream.readByte();
        Item2.wornItems.clear();
        for (int i = 0; i < wornCount; i++) {
            Item2 item = Item2.readItem(stream);
            // Items are keyed by slotKey, so a later item with the same slotKey replaces an
            // earlier one.
            Item2.wornItems.put(new Integer(item.slotKey), item);
        }

        byte itemCount = stream.readByte();
        Item2.bagItems.clear();
        // Nine counters, one per item category. categoryOfId must return 0..8 or the increment
        // throws.
        Item2.categoryCounts = new byte[9];
        // Each bag item increments its category counter, so two items with the same slotKey leave
        // one table entry but are counted twice.
        for (int i = 0; i < itemCount; i++) {
            Item2 item = Item2.readItem(stream);
            Item2.bagItems.put(new Integer(item.slotKey), item);
            Item2.categoryCounts[Item2.categoryOfId(item.itemId)]++;
        }
        // Set only after every item has been read, so a stream error leaves it unchanged.
        statsLoaded = true;
    }

    /**
     * item.requiredStat names a stat type and item.requiredValue is the minimum value for it; a
     * requiredStat of -1 means no requirement.
     */
    public final boolean meetsRequirement(Item2 item) {
        if (item == null) {
            return false;
        }
        if (item.requiredStat == -1) {
            return true;
        }
        // Example: requiredStat 26 compares level, so requiredValue 10 passes with level 12 and
        // fails with level 9.
        if (getStat(item.requiredStat) >= item.requiredValue) {
            return true;
        }
        return false;
    }

    /**
     * Only the wornItems table answers true; any other table, including bagItems, answers
     * false.
     */
    public final boolean isInTable(Hashtable table) {
        if (table == Item2.bagItems) {
            return false;
        }
        if (table == Item2.wornItems) {
            return true;
        }
        return false;
    }

    /**
     * Unknown stat types return 0. Types 9 and 11 both give gridX, and 10 and 12 both give gridY.
     * Types 7, 8, 14 and 18 to 21 read static fields, so they give the same value for every unit.
     */
    public final int getStat(byte statType) {
        int result = 0;
        switch (statType) {
            case 0:
                result = hp;
                break;
            case 1:
                result = mp;
                break;
            case 2:
                result = maxHp;
                break;
            case 3:
                result = maxMp;
                break;
            case 6:
                result = armor;
                break;
            case 7:
                result = experience;
                break;
            case 8:
                result = money;
                break;
            case 9:
                result = gridX;
                break;
            case 10:
                result = gridY;
                break;
            case 11:
                result = gridX;
                break;
            case 12:
                result = gridY;
                break;
            case 13:
                result = morale;
                break;
            case 14:
                result = reputation;
                break;
            case 15:
                result = flags;
                break;
            case 18:
                result = constitution;
                break;
            case 19:
                result = agility;
                break;
            case 20:
                result = wisdom;
                break;
            case 21:
                result = attributePoints;
                break;
            case 23:
                result = speed;
                break;
            case 26:
                result = level;
                break;
            default:
                break;
        }
        return result;
    }

    // Applies a delta to a stat; returns false for unsupported stat types
    public final boolean addStat(byte statType, int delta) {
        switch (statType) {
            case 0:
                // hp is clamped to 0..maxHp; with maxHp 100 and hp 90, delta 25 gives 100 and
                // delta -120 gives 0.
                hp += delta;
                if (hp >= maxHp) {
                    hp = maxHp;
                }
                if (hp < 0) {
                    hp = 0;
                }
                break;
            case 1:
                mp += delta;
                if (mp >= maxMp) {
                    mp = maxMp;
                }
                if (mp < 0) {
                    mp = 0;
                }
                break;
            case 2:
                // Changing maxHp leaves hp as it is, even above the new maximum, and maxHp never
                // goes below 1.
                maxHp += delta;
                if (maxHp < 1) {
                    maxHp = 1;
                }
                break;
            case 3:
                maxMp += delta;
                if (maxMp < 1) {
                    maxMp = 1;
                }
                break;
            // These types are accepted and report true without changing anything, although getStat
            // reads speed for 23.
            case 4:
            case 5:
            case 23:
            case 24:
                break;
            case 6:
                // Compound assignment narrows to the field's type, so a byte armor of 120 plus 10
                // wraps to -126; the short and byte fields below behave the same way.
                armor += delta;
                break;
            case 7:
                experience += delta;
                break;
            case 8:
                money += delta;
                break;
            case 13:
                morale += delta;
                break;
            case 14:
                reputation += delta;
                break;
            case 15:
                // Flags are toggled by XOR rather than added: delta 4 sets the 4 bit when it is
                // clear and clears it when it is set.
                flags ^= delta;
                break;
            case 18:
                constitution += delta;
                break;
            case 19:
                agility += delta;
                break;
            case 20:
                wisdom += delta;
                break;
            case 21:
                attributePoints += delta;
                break;
            default:
                return false;
        }
        return true;
    }

    public byte tier = -1;
    public int flags;
    public short speed;
    public byte strength = 0;
    public byte intellect = 0;
    public byte vitality = 0;
    public byte spirit = 0;

    /**
     * Twenty-six entries, indexed 0..25.
     */
    public static String[] labels = new String[] {
        "\u51fb\u4e2d", "\u51fb\u4e2d", "\u4f53\u4e0a\u9650", "\u5185\u4e0a\u9650",
        "\u653b", "\u9632", "\u7ea7", "\u7ecf\u9a8c",
        "\u94b1", "X", "Y", "X",
        "Y", "\u519b", "\u58f0\u671b", "\u72b6\u6001",
        "\u6b66\u8010", "\u9632\u8010", "\u4f53\u8d28", "\u7075\u5de7",
        "\u667a\u6167", "\u5c5e\u6027\u70b9", "\u51fa\u751f\u5730", "\u804c",
        "\u5e2e", "\u6027\u522b"
    };

    public int pixelX;
    public int pixelY;

    /**
     * -1 means no parent; linkTree promotes a parent's -1 to its own serial.
     */
    public int parentId = -1;

    public byte hairStyle = -1;

    public String name;
    public String description;
    public byte morale;

    /**
     * Static, written by readOne for the player and by readBasic for the saveKey serial.
     */
    public static int seed = 0;
    public boolean dirty = false;
    public static int markedUnits = 0;
}
