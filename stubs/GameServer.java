// Stand-in for the game server (no part of the project): answers the client's /k/h?r=N requests from a small in-memory state.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Answers GET /k/h?r=N&... (absolute-form request targets, as sent through an HTTP proxy setting)
 * with status 200, Content-Type audio/midi and a big-endian body in the layout the client reads
 * (see notes/protocol.md). Every answer is built from the request and the public state below.
 * HTTP and the parameter encodings are in StandInHttp.
 */
public class GameServer {

    /** An account: user name, password, its roles; temporary = made by quick login and not saved. */
    public static class Account {
        public int id;
        public String name;
        public String password;
        public boolean temporary;
        public final List<Role> roles = new ArrayList<Role>();
    }

    /** A role (the player's unit in game). face/hair are the 0..5 sprite indexes (gender*3 + pick). */
    public static class Role {
        public int id;
        public String name;
        public int gender;
        public int level = 1;
        public int face;
        public int hair;
        public Account account;
        public boolean online;
        public int sessionId;
        public int mapId = START_MAP;
        public int x = START_X;
        public int y = START_Y;
        public int dir = 2;
        /** The team: -1 none, its own id when it leads one, else the leader's id (the unit's parentId). */
        public int leader = -1;
        /** Star coins (Buffs' money). */
        public int money = 100;
        /** The unit's kind in snapshots: 0 world, 1 at home (the home bar), 2 on the street. */
        public int kind;
        /** Unit flags (0x40 = a stall is open). */
        public int flags;
    }

    /** A map: tile rows (low 7 bits index the tileset) and the cell table indexed by tile. */
    public static class GameMap {
        public int id;
        public String name;
        public byte[][] tiles;
        public byte[] cells;
        /** Entries [row, col, kind, a, b, c]: 2 warp to map a at (b, c), 3 script e=b on key 5, 4 script e=b when stepped on, 5 material a, amount b<<8|c. */
        public final List<byte[]> entries = new ArrayList<byte[]>();
    }

    public static final int START_MAP = 1;
    public static final int START_X = 5;
    public static final int START_Y = 5;
    /** Cell values: 0 = open, no encounters; a negative value is a negated mask of blocked directions. */
    public static final byte OPEN = 0;
    public static final byte WALL = -15;
    /** Status answered to r=93: readStatusUpdate reads nothing more for it and it is the client's initial value. */
    public static final byte IDLE_STATUS = -1;
    /** The unit flags a player's chat and notice settings set (the 15/7 event): bits 8..16. */
    public static final int SETTINGS = 0x1FF00;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final Map<Integer, Role> roles = new LinkedHashMap<Integer, Role>();
    public final Map<Integer, GameMap> maps = new LinkedHashMap<Integer, GameMap>();
    /** The furniture ids in each home, by owner role id; the home's map id is the owner's id (HomeRequests). */
    public final Map<Integer, List<Integer>> homes = new LinkedHashMap<Integer, List<Integer>>();
    /** Chat lines received in msg= ("role name: text"). */
    public final List<String> chat = Collections.synchronizedList(new ArrayList<String>());
    /** Used as the game host when the client asked at a host name or a 127.x address. */
    public String defaultGameHost = "203.0.113.1";
    /** Chat lines waiting for each role (sender, text), sent in its next r=12 answer (WorldRequests). */
    public final Map<Integer, List<String[]>> inbox = new LinkedHashMap<Integer, List<String[]>>();
    /** Events the client reported done on r=20, as "roleId:type:sub:value" (WorldRequests). */
    public final List<String> done = Collections.synchronizedList(new ArrayList<String>());
    public int nextId = 1000;
    public int clock = 1;
    /** The account of the last successful r=60 / r=61 (r=61 nr=0 creates its role there). */
    public Account lastLogin;
    /** Boards, threads, blogs (stubs/ForumRequests). */
    public ForumRequests.Forum forum;
    /** Arenas and reversi games (stubs/ReversiRequests). */
    public final ReversiRequests.State reversi = new ReversiRequests.State();
    /** Dodgeball battles by id (stubs/BattleRequests). */
    public final Map<Integer, BattleRequests.Battle> battles = new LinkedHashMap<Integer, BattleRequests.Battle>();
    /** Each role's stats, bag, clothes, storage and profile, by role id, and the next item slot (stubs/BagRequests). */
    public final Map<Integer, BagRequests.Pack> packs = new LinkedHashMap<Integer, BagRequests.Pack>();
    public int nextSlot = 1;
    /**
     * Friends and partner by role id, every mail in id order, the 12-byte events waiting for a role's next poll
     * (stubs/SocialRequests).
     */
    public final Map<Integer, Set<Integer>> friends = new LinkedHashMap<Integer, Set<Integer>>();
    public final Map<Integer, Integer> partners = new LinkedHashMap<Integer, Integer>();
    public final List<SocialRequests.Mail> mails = new ArrayList<SocialRequests.Mail>();
    public final Map<Integer, List<byte[]>> outgoing = new LinkedHashMap<Integer, List<byte[]>>();
    public int nextMailId = 1;
    /** The piece of furniture each player previews (r=72) until it goes back (r=69) or buys (stubs/HomeRequests). */
    public final Map<Integer, Integer> previews = new LinkedHashMap<Integer, Integer>();

    private StandInHttp http;
    private byte[] tilesetPng;

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.http = StandInHttp.listen(port, server.requests, server::answer);
        return server;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println(server.port());
    }

    /** One map: 20x15 open tiles (0, tall grass 2 in the south-east corner) inside a wall (1), named 新手村. */
    public GameServer() {
        GameMap map = new GameMap();
        map.id = START_MAP;
        map.name = "\u65b0\u624b\u6751";
        map.tiles = new byte[15][20];
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 20; x++) {
                map.tiles[y][x] = (byte) (x == 0 || y == 0 || x == 19 || y == 14 ? 1 : x >= 14 && y >= 10 ? 2 : 0);
            }
        }
        // Tile 2, the tall grass in the south-east corner: a step onto it meets a monster one time in five.
        map.cells = new byte[] {OPEN, WALL, 20};
        maps.put(map.id, map);
        // Another player on the start map (account "neighbor", password "135790", role 邻居小美, id 1001,
        // female, level 3), online, one step east of the start position, with an open reversi arena:
        // nearby-player jobs act on it.
        neighbor = newRole(newAccount("neighbor", "135790"), nextId++, "\u90bb\u5c45\u5c0f\u7f8e", 0, 1, 1);
        neighbor.level = 3;
        neighbor.online = true;
        neighbor.x = START_X + 1;
        ReversiRequests.open(this, neighbor.id, 1);
        WorldRequests.addMaps(this);
    }

    /** The other player on the start map (id 1001, name 邻居小美). */
    public Role neighbor;

    public int port() {
        return http.port();
    }

    public void stop() {
        http.close();
    }

    // ---- dispatch ----

    /**
     * The body answering one request: host = the host the client meant, q = the raw query
     * parameters. Game requests naming no known role (p) get the single byte 19, which the client
     * shows as "logged out" before going back to its main menu. Any other r gets "nothing new".
     */
    synchronized byte[] answer(String host, Map<String, String> q) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int p = number(q, "p", 0);
        switch (number(q, "r", -1)) {
            case 95: quickLogin(out); break;
            case 60: login(out, host, q); break;
            case 61: register(out, host, q); break;
            case 66: verify(out, q); break;
            case 94: deleteRole(out, host, q, p); break;
            case 62: enterServer(out, p); break;
            case 13: snapshot(out, q, p); break;
            case 27: buffs(out, p); break;
            case 16: if (!BattleRequests.scene(this, out, q, p) && !BagRequests.scene(this, out, q, p)) WorldRequests.scene(this, out, q, p); break;
            case 20: if (!WorldRequests.completed(this, out, q, p)) BagRequests.events(this, q, out); break;
            case 12: if (!ForumRequests.command(this, out, q)) poll(out, q, p); break;
            case 93: statusPoll(out, p); break;
            case 18: logout(out, p); break;
            case 96: saveAccount(out, q, p); break;
            case 9: SocialRequests.playerList(this, out, q, p); break;
            case 28: SocialRequests.sendMail(this, out, q, p); break;
            case 29: SocialRequests.mailbox(this, out, q, p); break;
            case 90: ForumRequests.boards(this, out); break;
            case 50: ForumRequests.list(this, out, q); break;
            case 52: ForumRequests.read(this, out, q); break;
            case 56: ForumRequests.replies(this, out, q); break;
            case 51: case 91: ForumRequests.write(this, out, q, p); break;
            case 53: case 54: case 55: ForumRequests.change(this, out, q, p, number(q, "r", 0)); break;
            case 57: ForumRequests.style(this, out, q, p); break;
            case 58: ForumRequests.styles(this, out, q); break;
            case 59: ForumRequests.saveBlog(this, out, q, p); break;
            case 45: ForumRequests.ranking(this, out, q); break;
            case 68: HomeRequests.visit(this, out, q, p); break;
            case 69: HomeRequests.back(this, out, q, p); break;
            case 70: HomeRequests.goOut(this, out, q, p); break;
            case 71: HomeRequests.catalogue(out, q); break;
            case 72: HomeRequests.preview(this, out, q, p); break;
            case 73: HomeRequests.buy(this, out, q, p); break;

            case 40: BagRequests.nameCard(this, q, out); break;
            case 39: BagRequests.editProfile(this, q, out); break;
            case 67: BagRequests.photo(this, q, out); break;
            case 85: BagRequests.games(this, out, p); break;
            case 63: BagRequests.preview(this, q, out); break;
            case 64: BagRequests.give(this, q, out); break;
            case 22: BagRequests.stall(this, q, out); break;
            case 23: BagRequests.shop(this, q, out); break;
            case 24: BagRequests.closeStall(this, q, out); break;
            case 41: BagRequests.storage(this, q, out); break;
            case 42: BagRequests.recipes(this, q, out, 42); break;
            case 43: BagRequests.recipes(this, q, out, 43); break;
            case 44: BagRequests.craft(this, q, out); break;
            case 92: BagRequests.gather(this, q, out); break;
            case 80: ReversiRequests.openArena(this, out, q, p); break;
            case 81: ReversiRequests.leaveArena(this, out, p); break;
            case 82: ReversiRequests.arenaInfo(this, out, q); break;
            case 83: ReversiRequests.challenge(this, out, q, p); break;
            case 84: ReversiRequests.play(this, out, q, p); break;
            case 37: BattleRequests.start(this, out, q, p); break;
            case 31: BattleRequests.turn(this, out, q, p); break;
            default: nothingNew(out); break;
        }
        return bytes.toByteArray();
    }

    // ---- login phase (raw replies) ----

    /** r=95: B 95, U username, U password, B serverIndex, I accountId. The one role's id is the account id. */
    void quickLogin(DataOutputStream out) throws IOException {
        Account account = newAccount("guest" + nextId, String.valueOf(100000 + nextId * 7919 % 900000));
        account.temporary = true;
        newRole(account, account.id, "\u6e38\u5ba2" + account.id, 1, 3, 3);
        out.writeByte(95);
        out.writeUTF(account.name);
        out.writeUTF(account.password);
        out.writeByte(0);
        out.writeInt(account.id);
    }

    /** r=60: the role list, or -1 for an unknown user or a wrong password. */
    void login(DataOutputStream out, String host, Map<String, String> q) throws IOException {
        Account account = accounts.get(text(q, "username"));
        if (account == null || !account.password.equals(q.get("password"))) {
            out.writeInt(-1);
            return;
        }
        lastLogin = account;
        roleList(out, host, account, account.id);
    }

    /** r=61: nr=1 registers the account; nr=0 creates a role (username = role name) on it with its form's profile. */
    void register(DataOutputStream out, String host, Map<String, String> q) throws IOException {
        String name = text(q, "username").trim();
        String password = q.get("password") == null ? "" : q.get("password");
        if (name.length() == 0) {
            out.writeInt(-8);
            return;
        }
        if (number(q, "nr", 0) == 1) {
            if (accounts.containsKey(name)) {
                out.writeInt(-1);
                return;
            }
            lastLogin = newAccount(name, password);
            roleList(out, host, lastLogin, lastLogin.id);
            return;
        }
        Account account = accountOf(text(q, "uid"));
        if (account == null) {
            account = lastLogin;
        }
        if (account == null) {
            out.writeInt(-1);
            return;
        }
        if (roleNamed(name) != null) {
            out.writeInt(-16);
            return;
        }
        int gender = number(q, "sex", 0) == 0 ? 0 : 1;
        Role role = newRole(account, nextId++, name, gender, number(q, "iconb", gender * 3), number(q, "icon", gender * 3));
        BagRequests.keepProfile(BagRequests.pack(this, role), q);
        roleList(out, host, account, role.id);
    }

    /** r=66 username: B 66, B status (0 = normal user, -2 an empty name, -1 a name already taken), U text. */
    void verify(DataOutputStream out, Map<String, String> q) throws IOException {
        String name = text(q, "username").trim();
        out.writeByte(66);
        out.writeByte(name.length() == 0 ? -2 : accounts.containsKey(name) ? -1 : 0);
        out.writeUTF("\u6ce8\u518c\u5373\u8868\u793a\u540c\u610f\u6e38\u620f\u670d\u52a1\u6761\u6b3e\u3002");
    }

    /** r=94: deletes role p of the account named by username/password, then answers its role list. */
    void deleteRole(DataOutputStream out, String host, Map<String, String> q, int p) throws IOException {
        Account account = accounts.get(text(q, "username"));
        if (account == null || !account.password.equals(q.get("password"))) {
            out.writeInt(-1);
            return;
        }
        Role role = roles.get(p);
        if (role != null && role.account == account) {
            account.roles.remove(role);
            roles.remove(p);
        }
        roleList(out, host, account, account.id);
    }

    /**
     * I code (&gt;0), B nServers, nServers x (I ipv4, B load%), B nRoles, nRoles x (I id, U name,
     * B gender, S level, B face, B hair). The one server is the host the client asked at.
     */
    void roleList(DataOutputStream out, String host, Account account, int code) throws IOException {
        out.writeInt(code);
        out.writeByte(1);
        out.writeInt(ipv4(host));
        out.writeByte(0);
        int n = Math.min(account.roles.size(), 5);
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            Role role = account.roles.get(i);
            out.writeInt(role.id);
            out.writeUTF(role.name);
            out.writeByte(role.gender);
            out.writeShort(role.level);
            out.writeByte(role.face);
            out.writeByte(role.hair);
        }
    }

    int ipv4(String host) {
        int ip = parseIpv4(host);
        return ip == 0 || (ip >>> 24) == 127 ? parseIpv4(defaultGameHost) : ip;
    }

    static int parseIpv4(String host) {
        if (host == null) {
            return 0;
        }
        String[] parts = host.replaceFirst(":\\d+$", "").split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int ip = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return 0;
            }
            ip = ip << 8 | Integer.parseInt(part);
        }
        return ip;
    }

    /** r=62: I code (= role id), I sessionId, B serverFlag, U welcome; -2 when role p does not exist. */
    void enterServer(DataOutputStream out, int p) throws IOException {
        Role role = roles.get(p);
        if (role == null) {
            out.writeInt(-2);
            return;
        }
        role.online = true;
        role.sessionId = nextId++;
        out.writeInt(role.id);
        out.writeInt(role.sessionId);
        out.writeByte(0);
        out.writeUTF("\u6b22\u8fce\u6765\u5230\u6e38\u620f\u4e16\u754c, " + role.name + "!");
    }

    /** r=18: B 18, B x (-1 = temporary account never saved: the client offers to save it). */
    void logout(DataOutputStream out, int p) throws IOException {
        Role role = roles.get(p);
        if (role != null) {
            leave(role);
            role.online = false;
        }
        out.writeByte(18);
        out.writeByte(role != null && role.account.temporary ? -1 : 0);
    }

    /**
     * r=96 (p = role id): lf=0 do not save, lf=1 keep the quick-login name and password, lf=2 use
     * username / msisdn (the password field) / pname (nickname = new role name). The client sends
     * these three as hex text, and pw too. B 96, B status (0 ok, -13 password &lt; 6, -1 name taken).
     */
    void saveAccount(DataOutputStream out, Map<String, String> q, int p) throws IOException {
        out.writeByte(96);
        Role role = roles.get(p);
        if (role == null) {
            out.writeByte(-1);
            return;
        }
        Account account = role.account;
        int lf = number(q, "lf", 0);
        if (lf == 2) {
            String name = text(q, "username").trim();
            String password = text(q, "msisdn");
            if (password.length() == 0) {
                password = text(q, "pw");
            }
            String nick = text(q, "pname").trim();
            if (password.length() < 6) {
                out.writeByte(-13);
                return;
            }
            Account other = accounts.get(name);
            Role named = roleNamed(nick);
            if (name.length() > 0 && other != null && other != account || named != null && named != role) {
                out.writeByte(-1);
                return;
            }
            if (name.length() > 0) {
                accounts.remove(account.name);
                account.name = name;
                accounts.put(name, account);
            }
            if (nick.length() > 0) {
                role.name = nick;
            }
            account.password = password;
        }
        if (lf != 0) {
            account.temporary = false;
        }
        out.writeByte(0);
    }

    // ---- game phase (type byte first, read by handlePacket) ----

    /**
     * r=13 -&gt; type 13: I t, S n, n x Unit(full) (the player's unit with the seed), S mapId, UB w,
     * UB h, h x w tiles, U name, S entries (0), UB cells, cells, IMG16 tileset, IMG16 extra (0), msgs.
     */
    void snapshot(DataOutputStream out, Map<String, String> q, int p) throws IOException {
        Role self = loggedIn(p, out);
        if (self == null) {
            return;
        }
        record(self, q);
        tell(self, warp(self, 2));
        GameMap map = maps.get(self.mapId);
        List<Role> here = unitsOn(self.mapId, self);
        out.writeByte(13);
        out.writeInt(clock++);
        out.writeShort(here.size());
        for (Role role : here) {
            unit(out, role, role == self);
        }
        out.writeShort(map.id);
        out.writeByte(map.tiles[0].length);
        out.writeByte(map.tiles.length);
        for (byte[] row : map.tiles) {
            out.write(row);
        }
        out.writeUTF(map.name);
        out.writeShort(map.entries.size());
        for (byte[] entry : map.entries) {
            out.write(entry);
        }
        out.writeByte(map.cells.length);
        out.write(map.cells);
        byte[] png = tileset();
        out.writeShort(png.length);
        out.write(png);
        out.writeShort(0);
        out.writeByte(0);
    }

    /** The online roles on a map, the player's own first. */
    List<Role> unitsOn(int mapId, Role self) {
        List<Role> here = new ArrayList<Role>();
        here.add(self);
        for (Role role : roles.values()) {
            if (role != self && role.online && role.mapId == mapId) {
                here.add(role);
            }
        }
        return here;
    }

    /**
     * Unit(full): I serial, B tier(face), B group(hair), B faction, B camp, B rarity (-1 = no icon),
     * B gridX, B gridY, U name, B kind (0 = world), B slot, S speed, B str, B int, B vit, B spi,
     * B level, I flags, S hp, S maxHp, S mp, S maxMp, B armor, B side(dir), I parentId, U description,
     * [I seed when it is the player's own unit].
     */
    void unit(DataOutputStream out, Role role, boolean own) throws IOException {
        out.writeInt(role.id);
        out.writeByte(role.face);
        out.writeByte(role.hair);
        out.writeByte(-1);
        out.writeByte(-1);
        out.writeByte(-1);
        out.writeByte(role.x);
        out.writeByte(role.y);
        out.writeUTF(role.name);
        out.writeByte(role.kind);
        out.writeByte(0);
        out.writeShort(0);
        for (int i = 0; i < 4; i++) {
            out.writeByte(5);
        }
        out.writeByte(role.level);
        out.writeInt(role.flags);
        out.writeShort(100);
        out.writeShort(100);
        out.writeShort(50);
        out.writeShort(50);
        out.writeByte(0);
        out.writeByte(role.dir);
        out.writeInt(role.leader);
        out.writeUTF("");
        if (own) {
            out.writeInt(role.id * 31 + 7);
        }
    }

    /** r=27 -&gt; type 27 Buffs: I exp, I expMax, S con, S agi, S wis, S points, I money, B 0 items, B 0 items. */
    void buffs(DataOutputStream out, int p) throws IOException {
        Role role = loggedIn(p, out);
        if (role == null) {
            return;
        }
        out.writeByte(27);
        out.writeInt(0);
        out.writeInt(100 * role.level);
        BagRequests.stats(this, role, out);
    }

    /** r=12: records the moves in d and the chat in msg, then answers the other units on the map. */
    void poll(DataOutputStream out, Map<String, String> q, int p) throws IOException {
        Role role = loggedIn(p, out);
        if (role == null) {
            return;
        }
        record(role, q);
        // Type 12 with the other units on the map (so their team and place reach the client).
        List<Role> here = unitsOn(role.mapId, role);
        here.remove(role);
        out.writeByte(12);
        out.writeInt(clock++);
        out.writeShort(here.size());
        for (Role other : here) {
            unit(out, other, false);
        }
        out.writeByte(0);
        SocialRequests.events(this, out, role, here);
        WorldRequests.messages(this, out, role, q);
    }

    /** Type 12 "nothing new": I t, S 0 units, B 0, I 0 events, B 0 messages. */
    void nothingNew(DataOutputStream out) throws IOException {
        out.writeByte(12);
        out.writeInt(clock++);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
    }

    /** r=93 -&gt; type 93: B status, I param, U msg: the count of p's unread mails. */
    void statusPoll(DataOutputStream out, int p) throws IOException {
        if (loggedIn(p, out) == null) {
            return;
        }
        int unread = 0;
        for (SocialRequests.Mail mail : mails) {
            unread += mail.to == p && !mail.read ? 1 : 0;
        }
        out.writeByte(93);
        out.writeByte(IDLE_STATUS);
        out.writeInt(unread);
        out.writeUTF("\u672a\u8bfb\u90ae\u4ef6" + unread + "\u5c01");
    }

    // ---- what the client reports ----

    /** Applies the walks and turns of a d= payload (when it is readable) and keeps the msg= chat. */
    void record(Role role, Map<String, String> q) {
        String msg = text(q, "msg");
        if (msg.length() > 0) {
            chat.add(role.name + ": " + msg);
        }
        byte[] d = StandInHttp.hex(q.get("d"));
        if (d == null || d.length < 4) {
            return;
        }
        // Compact records (ScriptEvent.compactRecords): 4-byte id, then 0xE0|dir walk, 0xF0|dir turn,
        // 0xC0|stance, 0xD0/0xD1, or a type byte followed by 7 bytes.
        for (int i = 4; i < d.length; i++) {
            int b = d[i] & 0xFF;
            if ((b & 0xF0) == 0xE0) {
                step(role, b & 3);
            } else if ((b & 0xF0) == 0xF0) {
                role.dir = b & 3;
                tell(role, WorldRequests.record(3, role.id, role.dir, 0));
            } else if (b < 0xC0) {
                WorldRequests.event(this, role, d, i);
                if (i + 7 < d.length) SocialRequests.record(this, role, b, d, i + 1);
                if (b == 11 && i + 7 < d.length) BattleRequests.challenge(this, role, d, i + 1);
                i += 7;
            }
        }
    }

    void step(Role role, int dir) {
        role.dir = dir;
        int x = role.x + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
        int y = role.y + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
        GameMap map = maps.get(role.mapId);
        if (map != null && y >= 0 && y < map.tiles.length && x >= 0 && x < map.tiles[0].length
                && map.cells[map.tiles[y][x] & 0x7F] >= 0) {
            role.x = x;
            role.y = y;
        }
        tell(role, WorldRequests.record(role.x == x && role.y == y ? 2 : 3, role.id, dir, 0));
    }

    /**
     * Queues an event on a role for the other phones on its map, sent with their next r=12 answer: its walks (2),
     * turns (3), arena flag (38 sub 16), its arrival (4 mode 2; SocialRequests.events puts its place among that
     * answer's units for its id).
     */
    void tell(Role role, byte[] event) {
        for (Role other : roles.values()) {
            if (other != role && other.mapId == role.mapId && onPhone(other)) {
                SocialRequests.send(this, other, event);
            }
        }
    }

    /** Tells the other phones on its map that the role goes (4 mode 1): before a warp, a visit, a logout. */
    void leave(Role role) {
        tell(role, warp(role, 1));
    }

    /** Event 4 on the role at its map and cell: mode 1 it goes, mode 2 it comes. */
    static byte[] warp(Role role, int mode) {
        return SocialRequests.event(4, role.id, role.mapId << 16 | role.x << 8 | role.y, mode);
    }

    /** A role that a phone entered the world as (r=62) and that has not logged out. */
    static boolean onPhone(Role role) {
        return role.online && role.sessionId != 0;
    }

    // ---- parameters and state helpers ----

    /** The role p names; when there is none, answers the single byte 19 (logged out) and gives null. */
    Role loggedIn(int p, DataOutputStream out) throws IOException {
        Role role = roles.get(p);
        if (role == null) {
            out.writeByte(19);
        }
        return role;
    }

    /** A text parameter, decoded leniently (StandInHttp.text); "" when absent. */
    static String text(Map<String, String> q, String key) {
        return StandInHttp.text(q.get(key));
    }

    static int number(Map<String, String> q, String key, int otherwise) {
        return StandInHttp.number(q.get(key), otherwise);
    }

    public Account newAccount(String name, String password) {
        Account account = new Account();
        account.id = nextId++;
        account.name = name;
        account.password = password;
        accounts.put(name, account);
        return account;
    }

    public Role newRole(Account account, int id, String name, int gender, int face, int hair) {
        Role role = new Role();
        role.id = id;
        role.name = name;
        role.gender = gender;
        role.face = face;
        role.hair = hair;
        role.account = account;
        account.roles.add(role);
        roles.put(id, role);
        return role;
    }

    /** The account with this user name or this id. */
    Account accountOf(String key) {
        Account account = accounts.get(key);
        if (account == null) {
            for (Account a : accounts.values()) {
                if (String.valueOf(a.id).equals(key)) {
                    return a;
                }
            }
        }
        return account;
    }

    Role roleNamed(String name) {
        for (Role role : roles.values()) {
            if (role.name.equals(name)) {
                return role;
            }
        }
        return null;
    }

    /** A PNG strip of 24x24 plain tiles: 0 grass, 1 wall, 2 tall grass. */
    byte[] tileset() throws IOException {
        if (tilesetPng == null) {
            Color[] colors = {new Color(0x6AB04C), new Color(0x7F6A55), new Color(0x3F7A2E)};
            BufferedImage image = new BufferedImage(24 * colors.length, 24, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                g.fillRect(24 * i, 0, 24, 24);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            tilesetPng = png.toByteArray();
        }
        return tilesetPng;
    }
}
