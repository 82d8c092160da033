// Part of the stand-in for the game server, no part of the project: the world map's entries and second map, scenes (r=16), completed events and explores (r=20), warps, settings and chat relay on the r=12 poll.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorldRequests {
    /** The warp's destination map, its arrival cell. */
    public static final int TOWN = 2;
    public static final int TOWN_X = 2;
    public static final int TOWN_Y = 3;
    /**
     * Cells on the start map: a rock, the NPC's script entry (e=1), the step-on entry (e=2), a material entry, the warp,
     * the storage keeper and the workbench (BagRequests' scenes, north and south of one cell), the step-on entry of a
     * battle (BattleRequests.SCENE) and the door to the player's own home.
     */
    public static final int[] ROCK = {4, 5};
    public static final int[] NPC = {5, 3};
    public static final int[] TRAP = {5, 8};
    public static final int[] BERRIES = {3, 5};
    public static final int[] DOOR = {12, 5};
    public static final int[] KEEPER = {8, 4};
    public static final int[] BENCH = {8, 6};
    public static final int[] FIGHT = {9, 12};
    public static final int[] HOME_DOOR = {9, 2};
    /** The map id the home door warps to: it stands for the home of whoever steps on it. */
    public static final int HOME = 3;
    public static final int BERRY = 3;
    public static final int BERRY_AMOUNT = 200;
    static final String[] MATERIALS = {"", "\u6c34", "\u5c0f\u9c7c", "\u91ce\u679c"};

    /** Adds the start map's entries and a rock, and the second map (小镇) with a warp back. */
    static void addMaps(GameServer server) {
        GameServer.GameMap start = server.maps.get(GameServer.START_MAP);
        start.tiles[ROCK[1]][ROCK[0]] = 1;
        start.entries.add(entry(NPC, 3, 0, 1, 0));
        start.entries.add(entry(TRAP, 4, 0, 2, 0));
        start.entries.add(entry(BERRIES, 5, BERRY, 0, BERRY_AMOUNT));
        start.entries.add(entry(DOOR, 2, TOWN, TOWN_X, TOWN_Y));
        start.entries.add(entry(KEEPER, 3, 0, BagRequests.STORAGE_SCENE, 0));
        start.entries.add(entry(BENCH, 3, 0, BagRequests.CRAFT_SCENE, 0));
        start.entries.add(entry(FIGHT, 4, 0, BattleRequests.SCENE, 0));
        start.entries.add(entry(HOME_DOOR, 2, HOME, HomeRequests.HOME_X, HomeRequests.HOME_Y));
        GameServer.GameMap town = new GameServer.GameMap();
        town.id = TOWN;
        town.name = "\u5c0f\u9547";
        town.tiles = new byte[8][10];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                town.tiles[y][x] = (byte) (x == 0 || y == 0 || x == 9 || y == 7 ? 1 : 0);
            }
        }
        town.cells = start.cells;
        town.entries.add(entry(new int[] {1, 4}, 2, GameServer.START_MAP, DOOR[0] - 1, DOOR[1]));
        server.maps.put(town.id, town);
    }

    static byte[] entry(int[] cell, int kind, int a, int b, int c) {
        return new byte[] {(byte) cell[1], (byte) cell[0], (byte) kind, (byte) a, (byte) b, (byte) c};
    }

    /**
     * One compact d= record (type byte at d[i], 7 bytes after it): a warp (4) moves the role to map S at (B, B), the
     * home door's map (HOME) into its own home; the settings event (15 sub 7, I flags) keeps the chat and notice flags.
     */
    static void event(GameServer server, GameServer.Role role, byte[] d, int i) {
        if (d[i] == 15 && d[i + 1] == 7 && i + 7 < d.length) {
            int flags = (d[i + 4] & 0xFF) << 24 | (d[i + 5] & 0xFF) << 16 | (d[i + 6] & 0xFF) << 8 | d[i + 7] & 0xFF;
            role.flags = role.flags & ~GameServer.SETTINGS | flags & GameServer.SETTINGS;
        }
        if (d[i] == 4 && i + 4 < d.length) {
            int mapId = (d[i + 1] & 0xFF) << 8 | d[i + 2] & 0xFF;
            if (mapId == HOME) {
                HomeRequests.enter(server, role, role);
                HomeRequests.build(server, role, null);
            } else if (server.maps.containsKey(mapId)) {
                server.leave(role);
                role.mapId = mapId;
                role.x = d[i + 3];
                role.y = d[i + 4];
            }
        }
    }

    /**
     * The messages block of the r=12 answer: the msg= lines of this poll are relayed under the channel prefix and
     * the sender's name (hearers; a private line .name. goes to that role's inbox as .密.), then the role's inbox
     * is sent and emptied, but for the lines of the world, local and guild channels the role turned off (flags
     * 0x1000, 0x2000, 0x4000).
     */
    static void messages(GameServer server, DataOutputStream out, GameServer.Role role, Map<String, String> q)
            throws IOException {
        for (String line : GameServer.text(q, "msg").split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            String channel = "";
            String text = line;
            int end = line.startsWith(".") ? line.indexOf('.', 1) : -1;
            if (end > 0) {
                channel = line.substring(0, end + 1);
                text = line.substring(end + 1);
            }
            GameServer.Role target = server.roleNamed(channel.length() > 2 ? channel.substring(1, end) : "");
            if (target != null) {
                inbox(server, target.id).add(new String[] {".\u5bc6." + role.name, text});
            } else {
                for (GameServer.Role hearer : hearers(server, role, channel)) {
                    inbox(server, hearer.id).add(new String[] {channel + role.name, text});
                }
            }
        }
        List<String[]> lines = new ArrayList<String[]>();
        for (String[] line : inbox(server, role.id)) {
            String from = line[0];
            int channel = from.startsWith(".\u5168.") ? 0x1000 : from.startsWith(".\u4f1a.") ? 0x4000 : from.startsWith(".") ? 0 : 0x2000;
            if ((role.flags & channel) == 0) {
                lines.add(line);
            }
        }
        inbox(server, role.id).clear();
        out.writeByte(lines.size());
        for (String[] line : lines) {
            out.writeUTF(line[0]);
            out.writeUTF(line[1]);
        }
    }

    /**
     * Who gets a line: the sender, and the online roles that hear its channel: all of them a world line (.全.),
     * the sender's team a team line (.队.), the sender's map a local line (no prefix); a guild line stays with the
     * sender (the stand-in has no guilds).
     */
    static List<GameServer.Role> hearers(GameServer server, GameServer.Role sender, String channel) {
        List<GameServer.Role> hearers = new ArrayList<GameServer.Role>();
        hearers.add(sender);
        for (GameServer.Role role : server.roles.values()) {
            boolean hears = channel.equals(".\u5168.") || channel.length() == 0 && role.mapId == sender.mapId
                || channel.equals(".\u961f.") && sender.leader != -1 && role.leader == sender.leader;
            if (role != sender && role.online && hears) {
                hearers.add(role);
            }
        }
        return hearers;
    }

    static List<String[]> inbox(GameServer server, int roleId) {
        List<String[]> lines = server.inbox.get(roleId);
        if (lines == null) {
            lines = new ArrayList<String[]>();
            server.inbox.put(roleId, lines);
        }
        return lines;
    }

    /**
     * r=16 e=N -&gt; type 16: S n, n x 12-byte events, S k, k x (S id, U text). Scene 1 (the NPC): a dialog,
     * the player turns east, a second dialog, done-marker 28. Scene 2 (stepped on): a dialog, done-marker.
     */
    static void scene(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role role = server.loggedIn(p, out);
        if (role == null) {
            return;
        }
        int e = GameServer.number(q, "e", 0);
        List<byte[]> events = new ArrayList<byte[]>();
        List<String> texts = new ArrayList<String>();
        if (e == 1) {
            events.add(dialog(1));
            texts.add("\u6751\u957f: \u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751!");
            events.add(record(3, role.id, 1, 0));
            events.add(dialog(2));
            texts.add("\u6751\u957f: \u53bb\u4e1c\u8fb9\u7684\u5c0f\u9547\u770b\u770b\u5427\u3002");
        } else {
            events.add(dialog(1));
            texts.add("\u4f60\u8e29\u5230\u4e86\u4e00\u4e2a\u673a\u5173!");
        }
        events.add(record(28, role.id, e, 1));
        out.writeByte(16);
        out.writeShort(events.size());
        for (byte[] event : events) {
            out.write(event);
        }
        out.writeShort(texts.size());
        for (int i = 0; i < texts.size(); i++) {
            out.writeShort(i + 1);
            out.writeUTF(texts.get(i));
        }
    }

    /** Dialog event 12: B sub (2 = 系统 speaks), S actor, S textId, S, S. */
    static byte[] dialog(int textId) {
        byte[] event = new byte[12];
        event[0] = 12;
        event[1] = 2;
        event[5] = (byte) textId;
        return event;
    }

    /** An event of type 3 (turn: I id, B dir) or 28 (done: I id, B sub, I value). */
    static byte[] record(int type, int id, int sub, int value) {
        byte[] event = new byte[12];
        event[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            event[1 + i] = (byte) (id >> 24 - 8 * i);
            event[6 + i] = (byte) (value >> 24 - 8 * i);
        }
        event[5] = (byte) sub;
        return event;
    }

    /**
     * r=20 (d = 12-byte events; e = the scene when it ends a script) -&gt; type 20: Unit(full) of the player,
     * Buffs, U msg, msgs. Done-markers (28) and explores (15 sub 11: S cell x&lt;&lt;8|y, I amount) are kept in
     * server.done; an explore answers what it found. False (nothing written) when d holds neither: the
     * item events are BagRequests'.
     */
    static boolean completed(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role role = server.roles.get(p);
        byte[] d = StandInHttp.hex(q.get("d"));
        String msg = null;
        for (int i = 0; role != null && d != null && i + 12 <= d.length; i += 12) {
            int type = d[i];
            int sub = d[i + 5];
            if (type == 28) {
                server.done.add(role.id + ":28:" + sub + ":" + d[i + 9]);
                msg = "\u4efb\u52a1\u5b8c\u6210";
            } else if (type == 15 && sub == 11) {
                int x = d[i + 6];
                int y = d[i + 7];
                int amount = (d[i + 10] & 0xFF) << 8 | d[i + 11] & 0xFF;
                msg = "\u4ec0\u4e48\u4e5f\u6ca1\u627e\u5230";
                for (byte[] entry : server.maps.get(role.mapId).entries) {
                    if (entry[2] == 5 && entry[1] == x && entry[0] == y && entry[3] < MATERIALS.length) {
                        server.done.add(role.id + ":15:11:" + amount);
                        msg = "\u83b7\u5f97" + MATERIALS[entry[3]] + "x" + amount;
                    }
                }
            }
        }
        if (msg == null) {
            return false;
        }
        out.writeByte(20);
        server.unit(out, role, true);
        ByteArrayOutputStream buffs = new ByteArrayOutputStream();
        server.buffs(new DataOutputStream(buffs), p);
        out.write(buffs.toByteArray(), 1, buffs.size() - 1);
        out.writeUTF(msg);
        out.writeByte(0);
        return true;
    }
}
