// Part of the stand-in for the game server, no part of the project: character, bag, stalls, storage, crafting, gathering.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Each role's stats, money, bag (slot -&gt; item), worn clothes, storage, stall and profile, and the
 * requests that read or change them (notes/protocol.md §1b, §2.2, §2.3).
 */
public class BagRequests {

    /** One stack; slot = the item's key byte (Item.slotKey), unique across bag, worn and storage. */
    public static class Stack {
        public int itemId;
        public int slot;
        public int amount;
        public int price;
        public String name;
        public String description;
        public boolean picture;
        /** Count put up in the owner's stall (r=22). */
        public int forSale;

        Stack copy(int slot, int amount) {
            Stack s = new Stack();
            s.itemId = itemId;
            s.slot = slot;
            s.amount = amount;
            s.price = price;
            s.name = name;
            s.description = description;
            s.picture = picture;
            return s;
        }
    }

    /** What the server keeps of one role beyond GameServer.Role. */
    public static class Pack {
        public int constitution = 5;
        public int agility = 5;
        public int wisdom = 5;
        public int points = 3;
        public final Map<Integer, Stack> bag = new LinkedHashMap<Integer, Stack>();
        public final Map<Integer, Stack> worn = new LinkedHashMap<Integer, Stack>();
        public final Map<Integer, Stack> storage = new LinkedHashMap<Integer, Stack>();
        public String location = "\u65b0\u624b\u6751";
        public int age = 18;
        public String birthday = "1990-01-01";
        /** A name of PROVINCES. */
        public String region = PROVINCES[0];
        public String contact = "";
        public String intro = "";
        public int gathered;
        /** Gathering rounds are running (r=92). */
        public boolean gathering;
    }

    /** The provinces in the order of the client's region list: r=39 sends an index, r=9 a name. */
    static final String[] PROVINCES = {
        "\u5317\u4eac", "\u4e0a\u6d77", "\u5929\u6d25", "\u91cd\u5e86", "\u56db\u5ddd", "\u8d35\u5dde",
        "\u5e7f\u4e1c", "\u6d59\u6c5f", "\u798f\u5efa", "\u6e56\u5357", "\u6e56\u5317", "\u5c71\u4e1c",
        "\u5c71\u897f", "\u6cb3\u5357", "\u6cb3\u5317", "\u5409\u6797", "\u8fbd\u5b81", "\u9ed1\u9f99\u6c5f",
        "\u5b89\u5fbd", "\u6c5f\u82cf", "\u6c5f\u897f", "\u6d77\u5357", "\u9655\u897f", "\u4e91\u5357",
        "\u9752\u6d77", "\u5b81\u590f", "\u7518\u8083", "\u65b0\u7586", "\u897f\u85cf", "\u5e7f\u897f",
        "\u5185\u8499\u53e4", "\u6df1\u5733", "\u9999\u6e2f", "\u6fb3\u95e8", "\u5176\u5b83"};

    /**
     * The role's pack; a new one starts with bread, a shirt (服装) and a cap (头饰, no picture), wood, a gathering
     * tool, a battle pill, worn trousers (服装) and stones in storage.
     */
    public static Pack pack(GameServer server, GameServer.Role role) {
        Pack pack = server.packs.get(role.id);
        if (pack == null) {
            pack = new Pack();
            server.packs.put(role.id, pack);
            add(server, pack.bag, 3001, 25, 10, "\u9762\u5305", "\u6062\u590d\u4f53\u529b", false);
            add(server, pack.bag, 11001, 1, 50, "\u7ea2\u886c\u886b", "\u4e00\u4ef6\u886c\u886b", true);
            add(server, pack.bag, 16001, 1, 30, "\u84dd\u5e3d\u5b50", "\u4e00\u9876\u5e3d\u5b50", false);
            add(server, pack.bag, 17600, 20, 5, "\u6728\u6750", "\u8d27\u7269", false);
            add(server, pack.bag, 3019, 5, 1, "\u91c7\u96c6\u5de5\u5177", "\u91c7\u96c6\u7528", false);
            add(server, pack.bag, 19001, 1, 10, "\u836f\u4e38", "\u6218\u6597\u4e2d\u6062\u590d\u4f53\u529b", false);
            add(server, pack.worn, 13001, 1, 20, "\u65e7\u88e4\u5b50", "\u4e00\u6761\u88e4\u5b50", false);
            add(server, pack.storage, 17601, 4, 5, "\u77f3\u5934", "\u8d27\u7269", false);
        }
        return pack;
    }

    static Stack add(GameServer server, Map<Integer, Stack> into, int itemId, int amount, int price, String name,
            String description, boolean picture) {
        Stack s = new Stack();
        s.itemId = itemId;
        s.slot = server.nextSlot++;
        s.amount = amount;
        s.price = price;
        s.name = name;
        s.description = description;
        s.picture = picture;
        into.put(s.slot, s);
        return s;
    }

    /** Buffs after I exp, I expMax: S con, S agi, S wis, S points, I money (Role.money), B n worn, Items, B n bag, Items. */
    public static void stats(GameServer server, GameServer.Role role, DataOutputStream out) throws IOException {
        Pack pack = pack(server, role);
        out.writeShort(pack.constitution);
        out.writeShort(pack.agility);
        out.writeShort(pack.wisdom);
        out.writeShort(pack.points);
        out.writeInt(role.money);
        items(out, pack.worn.values(), false);
        items(out, pack.bag.values(), false);
    }

    static void items(DataOutputStream out, Iterable<Stack> stacks, boolean withListId) throws IOException {
        List<Stack> list = new ArrayList<Stack>();
        for (Stack s : stacks) {
            if (!withListId || s.forSale > 0) {
                list.add(s);
            }
        }
        out.writeByte(list.size());
        for (Stack s : list) {
            item(out, s, withListId ? s.forSale : s.amount);
            if (withListId) {
                out.writeInt(s.slot);
            }
        }
    }

    /** Item (protocol.md §2.3); no requirement (-1). */
    static void item(DataOutputStream out, Stack s, int amount) throws IOException {
        out.writeShort(s.itemId);
        out.writeByte(s.slot);
        out.writeByte(0);
        out.writeByte(amount);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(s.price);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(-1);
        out.writeShort(0);
        out.writeUTF(s.name);
        out.writeUTF(s.description);
    }

    /** Type 20: Unit(full) of the player, I exp, I expMax, the rest of Buffs, U msg, no msgs. */
    static void character(GameServer server, GameServer.Role role, DataOutputStream out, String msg) throws IOException {
        out.writeByte(20);
        server.unit(out, role, true);
        out.writeInt(0);
        out.writeInt(100 * role.level);
        stats(server, role, out);
        out.writeUTF(msg);
    }

    static GameServer.Role role(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        return server.loggedIn(GameServer.number(q, "p", 0), out);
    }

    static void message(DataOutputStream out, int type, String text) throws IOException {
        out.writeByte(type);
        out.writeUTF(text);
    }

    // ---- events (r=20 d= hex of 12-byte records) ----

    /**
     * r=20: applies item events (type 15: sub 4 use, 5 drop value&lt;0, 6 wear 0 / take off 1, 12
     * withdraw, 13 deposit; I target, B sub, S slot, I value) and attribute points (type 30: I
     * target, S con, S agi, S wis); answers type 20 with the new stats and bag.
     */
    static void events(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        Pack pack = pack(server, role);
        byte[] d = StandInHttp.hex(q.get("d"));
        String msg = "";
        for (int i = 0; d != null && i + 12 <= d.length; i += 12) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(d, i, 12));
            int type = in.readByte();
            in.readInt();
            if (type == 30) {
                int con = in.readShort(), agi = in.readShort(), wis = in.readShort();
                if (con + agi + wis <= pack.points) {
                    pack.constitution += con;
                    pack.agility += agi;
                    pack.wisdom += wis;
                    pack.points -= con + agi + wis;
                }
                continue;
            }
            if (type != 15) {
                continue;
            }
            int sub = in.readByte();
            int slot = in.readShort();
            int value = in.readInt();
            Stack s = pack.bag.get(slot);
            if (sub == 4 && s != null) {
                take(pack.bag, s, 1);
                msg = "\u4f7f\u7528\u4e86" + s.name;
            } else if (sub == 5 && s != null) {
                take(pack.bag, s, Math.min(-value, s.amount));
                msg = "\u4e22\u6389\u4e86" + s.name;
            } else if (sub == 6 && value == 0 && s != null) {
                pack.worn.put(slot, pack.bag.remove(slot));
                msg = "\u7a7f\u4e0a\u4e86" + s.name;
            } else if (sub == 6 && value == 1 && pack.worn.containsKey(slot)) {
                pack.bag.put(slot, pack.worn.remove(slot));
                msg = "\u8131\u4e0b\u4e86" + pack.bag.get(slot).name;
            } else if (sub == 13 && s != null) {
                move(server, pack.bag, pack.storage, s, value);
                msg = "\u5bc4\u5b58\u4e86" + s.name;
            } else if (sub == 12 && pack.storage.get(slot) != null) {
                msg = "\u63d0\u53d6\u4e86" + pack.storage.get(slot).name;
                move(server, pack.storage, pack.bag, pack.storage.get(slot), value);
            }
        }
        character(server, role, out, msg);
    }

    static void take(Map<Integer, Stack> from, Stack s, int amount) {
        s.amount -= amount;
        if (s.amount <= 0) {
            from.remove(s.slot);
        }
    }

    /** Moves amount of a stack onto the same item in the other table, or into a new slot there. */
    static void move(GameServer server, Map<Integer, Stack> from, Map<Integer, Stack> to, Stack s, int amount) {
        amount = Math.min(amount, s.amount);
        take(from, s, amount);
        for (Stack t : to.values()) {
            if (t.itemId == s.itemId) {
                t.amount += amount;
                return;
            }
        }
        Stack t = s.copy(s.amount <= 0 ? s.slot : server.nextSlot++, amount);
        to.put(t.slot, t);
    }

    // ---- character ----

    /** r=40 (no p): Profile of pname, or Z false + refusal text. */
    static void nameCard(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = server.roleNamed(GameServer.text(q, "pname").trim());
        out.writeByte(40);
        if (role == null) {
            out.writeBoolean(false);
            out.writeUTF("\u67e5\u65e0\u6b64\u4eba");
            return;
        }
        profile(server, role, out);
    }

    /**
     * Profile (r=40, r=69): Z true, U name, S level, U location, B age, U birthday, U region, U contact, U intro,
     * U spouse, B 0 pictures.
     */
    static void profile(GameServer server, GameServer.Role role, DataOutputStream out) throws IOException {
        Pack pack = pack(server, role);
        out.writeBoolean(true);
        out.writeUTF(role.name);
        out.writeShort(role.level);
        out.writeUTF(pack.location);
        out.writeByte(pack.age);
        out.writeUTF(pack.birthday);
        out.writeUTF(pack.region);
        out.writeUTF(pack.contact);
        out.writeUTF(pack.intro);
        out.writeUTF("");
        out.writeByte(0);
    }

    /** r=39 (no p): keeps age, dob, contact, intro, province of the online role pname; type 39 text. */
    static void editProfile(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = server.roleNamed(GameServer.text(q, "pname").trim());
        if (role == null || !role.online) {
            message(out, 39, "\u67e5\u65e0\u6b64\u4eba");
            return;
        }
        keepProfile(pack(server, role), q);
        message(out, 39, "\u4e2a\u4eba\u8d44\u6599\u5df2\u4fee\u6539");
    }

    /** Keeps age, dob, contact, intro and province of a profile form (r=39, r=61 nr=0) in the pack. */
    static void keepProfile(Pack pack, Map<String, String> q) {
        pack.age = GameServer.number(q, "age", pack.age);
        pack.birthday = GameServer.text(q, "dob");
        pack.contact = GameServer.text(q, "contact");
        pack.intro = GameServer.text(q, "intro");
        int province = GameServer.number(q, "province", -1);
        pack.region = province >= 0 && province < PROVINCES.length ? PROVINCES[province] : pack.region;
    }

    /** r=67: type 67 U caption, IMG16 photo of pname; an unknown name gets a type 39 refusal. */
    static void photo(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = server.roleNamed(GameServer.text(q, "pname").trim());
        if (role == null) {
            message(out, 39, "\u67e5\u65e0\u6b64\u4eba\u7684\u7167\u7247");
            return;
        }
        out.writeByte(67);
        out.writeUTF(role.name + "\u7684\u7167\u7247");
        image(out, new Color(0xE0A0C0));
    }

    /** r=85: the game list, one other game besides the client's own dodgeball row: reversi with p's record. */
    static void games(GameServer server, DataOutputStream out, int p) throws IOException {
        if (server.loggedIn(p, out) == null) {
            return;
        }
        ReversiRequests.Arena record = ReversiRequests.record(server, p);
        out.writeByte(85);
        out.writeByte(1);
        out.writeUTF("\u9ed1\u767d\u68cb");
        out.writeUTF("\u80dc" + record.wins + " \u8d1f" + record.losses);
    }

    static void image(DataOutputStream out, Color color) throws IOException {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 24, 24);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.writeShort(png.size());
        out.write(png.toByteArray());
    }

    // ---- bag ----

    /** r=63 it=itemId: type 63 U name, IMG16 (length 0 when the item has no picture). */
    static void preview(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        int id = GameServer.number(q, "it", 0);
        Stack found = null;
        Pack pack = pack(server, role);
        for (Map<Integer, Stack> table : java.util.Arrays.asList(pack.bag, pack.worn)) {
            for (Stack s : table.values()) {
                if (s.itemId == id) {
                    found = s;
                }
            }
        }
        out.writeByte(63);
        out.writeUTF(found == null ? "" : found.name);
        if (found != null && found.picture) {
            image(out, new Color(0xC04040));
        } else {
            out.writeShort(0);
        }
    }

    /** Item2.encodeItems' records: B n, n x (B slot, B count, I price). */
    static Map<Integer, int[]> decodeItems(String hex) throws IOException {
        Map<Integer, int[]> items = new LinkedHashMap<Integer, int[]>();
        byte[] d = StandInHttp.hex(hex);
        if (d == null || d.length == 0) {
            return items;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            int slot = in.readByte() & 0xFF;
            int count = in.readByte();
            items.put(slot, new int[] {count, in.readInt()});
        }
        return items;
    }

    /** r=64 shopID=receiver, d=items: moves them from p's bag to the receiver's; type 65 text. */
    static void give(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        GameServer.Role to = server.roles.get(GameServer.number(q, "shopID", 0));
        if (to == null || !to.online) {
            message(out, 65, "\u5bf9\u65b9\u4e0d\u5728\u4e86");
            return;
        }
        Pack pack = pack(server, role);
        String text = "";
        for (Map.Entry<Integer, int[]> e : decodeItems(q.get("d")).entrySet()) {
            Stack s = pack.bag.get(e.getKey());
            if (s != null && e.getValue()[0] > 0) {
                text += "\u7ed9\u4e86" + to.name + " " + Math.min(e.getValue()[0], s.amount) + "\u4e2a" + s.name;
                move(server, pack.bag, pack(server, to).bag, s, e.getValue()[0]);
            }
        }
        message(out, 65, text.length() == 0 ? "\u6ca1\u6709\u7ed9\u4e88\u7269\u54c1" : text);
    }

    // ---- stalls ----

    /** r=22: shopID == p opens p's stall with d's (slot, count, price); else p buys d's counts from stall shopID. */
    static void stall(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        int shop = GameServer.number(q, "shopID", -1);
        Map<Integer, int[]> items = decodeItems(q.get("d"));
        Pack pack = pack(server, role);
        if (shop == role.id) {
            for (Stack s : pack.bag.values()) {
                int[] sale = items.get(s.slot);
                s.forSale = sale == null ? 0 : Math.min(sale[0], s.amount);
                s.price = sale == null ? s.price : sale[1];
            }
            role.flags |= 0x40;
            message(out, 39, "\u5546\u5e97\u5f00\u5f20");
            return;
        }
        GameServer.Role owner = server.roles.get(shop);
        if (owner == null || (owner.flags & 0x40) == 0) {
            message(out, 39, "\u5bf9\u65b9\u6ca1\u6709\u5f00\u5546\u5e97");
            return;
        }
        Pack seller = pack(server, owner);
        String text = "";
        for (Map.Entry<Integer, int[]> e : items.entrySet()) {
            Stack s = seller.bag.get(e.getKey());
            int count = s == null ? 0 : Math.min(e.getValue()[0], s.forSale);
            if (count <= 0) {
                continue;
            }
            if (count * s.price > role.money) {
                text = "\u661f\u5e01\u4e0d\u8db3";
                break;
            }
            role.money -= count * s.price;
            owner.money += count * s.price;
            s.forSale -= count;
            move(server, seller.bag, pack.bag, s, count);
            text = "\u4e70\u5165" + count + "\u4e2a" + s.name;
        }
        character(server, role, out, text);
    }

    /** r=23 shopID: type 23, the stall's items (count = the count for sale) with their slots. */
    static void shop(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        if (role(server, q, out) == null) {
            return;
        }
        GameServer.Role owner = server.roles.get(GameServer.number(q, "shopID", -1));
        out.writeByte(23);
        if (owner == null || (owner.flags & 0x40) == 0) {
            out.writeByte(0);
            return;
        }
        items(out, pack(server, owner).bag.values(), true);
    }

    /** r=24: closes p's stall (flag 0x40 off) and answers type 20 with the bag. */
    static void closeStall(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        Pack pack = pack(server, role);
        for (Stack s : pack.bag.values()) {
            s.forSale = 0;
        }
        role.flags &= ~0x40;
        character(server, role, out, "\u5546\u5e97\u5173\u95ed");
    }

    // ---- storage, crafting, gathering ----

    /**
     * Scenes (r=16 e=) of the storage keeper and of the workbench (WorldRequests.KEEPER, BENCH): their one event ends
     * the script with storage (34) or crafting (35).
     */
    public static final int STORAGE_SCENE = 41;
    public static final int CRAFT_SCENE = 42;

    /** r=16 e=41/42 -&gt; type 16: S 1, the event (34 storage, 35 crafting), S 0 texts; false for other scenes. */
    static boolean scene(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        int e = GameServer.number(q, "e", 0);
        if (e != STORAGE_SCENE && e != CRAFT_SCENE || !server.roles.containsKey(p)) {
            return false;
        }
        out.writeByte(16);
        out.writeShort(1);
        byte[] event = new byte[12];
        event[0] = (byte) (e == STORAGE_SCENE ? 34 : 35);
        out.write(event);
        out.writeShort(0);
        return true;
    }

    /** r=41: type 41, B n, n x (U name, B count, B slot). */
    static void storage(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        Pack pack = pack(server, role);
        out.writeByte(41);
        out.writeByte(pack.storage.size());
        for (Stack s : pack.storage.values()) {
            out.writeUTF(s.name);
            out.writeByte(s.amount);
            out.writeByte(s.slot);
        }
    }

    /** Profession 1's recipes; recipe i (1-based) takes i+1 wood each. */
    static final String[] RECIPES = {"\u6728\u6905", "\u6728\u684c"};

    /** r=42 prof: type 42, the recipe groups (code = row). r=43 prof, select: type 43, the products with their most. */
    static void recipes(GameServer server, Map<String, String> q, DataOutputStream out, int r) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        out.writeByte(r);
        if (GameServer.number(q, "prof", 0) != 1) {
            out.writeByte(0);
            return;
        }
        if (r == 42) {
            out.writeByte(1);
            out.writeUTF("\u6728\u5de5");
            out.writeByte(1);
            return;
        }
        int wood = 0;
        for (Stack s : pack(server, role).bag.values()) {
            wood += s.itemId == 17600 ? s.amount : 0;
        }
        out.writeByte(RECIPES.length);
        for (int i = 0; i < RECIPES.length; i++) {
            out.writeUTF(RECIPES[i]);
            out.writeUTF("\u9700\u8981\u6728\u6750" + (i + 2) + "\u4e2a");
            out.writeByte(i + 1);
            out.writeByte(wood / (i + 2));
        }
    }

    /** The wood (17600) in the bag, or null. */
    static Stack wood(Pack pack) {
        Stack wood = null;
        for (Stack s : pack.bag.values()) {
            wood = s.itemId == 17600 ? s : wood;
        }
        return wood;
    }

    /** r=44 prof, select, amount: makes amount of recipe select from wood (select+1 each); type 20. */
    static void craft(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        Pack pack = pack(server, role);
        int select = GameServer.number(q, "select", 0);
        int amount = GameServer.number(q, "amount", 0);
        Stack wood = wood(pack);
        String msg = "\u6750\u6599\u4e0d\u8db3";
        if (select >= 1 && select <= RECIPES.length && amount > 0 && wood != null
                && wood.amount >= amount * (select + 1)) {
            take(pack.bag, wood, amount * (select + 1));
            add(server, pack.bag, 17700 + select, amount, 50, RECIPES[select - 1], "\u5408\u6210\u54c1", false);
            msg = "\u5408\u6210\u4e86" + amount + "\u4e2a" + RECIPES[select - 1];
        }
        character(server, role, out, msg);
    }

    /**
     * r=92 flag: 0 = a gathering round, 11 = stop. The first round starts gathering: type 92, B count (-1 =
     * stopped), U hint, event 39 (auto mode: sub 0 on every 5 s, sub 1 off); the client holds the player still until
     * the stop. Every next round puts a wood into the bag and answers type 20 with it (type 92 carries no items).
     */
    static void gather(GameServer server, Map<String, String> q, DataOutputStream out) throws IOException {
        GameServer.Role role = role(server, q, out);
        if (role == null) {
            return;
        }
        Pack pack = pack(server, role);
        boolean stop = GameServer.number(q, "flag", 0) == 11;
        if (!stop && pack.gathering) {
            Stack wood = wood(pack);
            if (wood == null) {
                add(server, pack.bag, 17600, 1, 5, "\u6728\u6750", "\u8d27\u7269", false);
            } else {
                wood.amount++;
            }
            pack.gathered++;
            character(server, role, out, "\u91c7\u96c6\u5230\u6728\u67501\u4e2a");
            return;
        }
        pack.gathering = !stop;
        out.writeByte(92);
        out.writeByte(stop ? -1 : pack.gathered);
        out.writeUTF(stop ? "\u505c\u6b62\u91c7\u96c6" : "\u5f00\u59cb\u91c7\u96c6");
        out.writeByte(39);
        out.writeInt(role.id);
        out.writeByte(stop ? 1 : 0);
        out.writeByte(1);
    }
}
