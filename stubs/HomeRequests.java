// Part of the stand-in for the game server, no part of the project: the home (r=68-73).

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A home is a 10x8 room whose map id is its owner's role id; each piece of furniture bought stands on
 * the top row (as a wall tile). Furniture is sold from a catalogue of entry ids 1001.. in pages of
 * PAGE. The player's unit says kind 1 at home and kind 2 on the street (GameServer.Role.kind). A player walks home
 * through the home door of the start map (WorldRequests.HOME_DOOR).
 */
public class HomeRequests {
    static final int PAGE = 3;
    static final String[] NAMES = {"\u6728\u5e8a", "\u6c99\u53d1", "\u4e66\u67dc", "\u9910\u684c", "\u94a2\u7434", "\u58c1\u7089"};
    static final int[] PRICES = {30, 50, 60, 80, 150, 300};
    static final int HOME_X = 4;
    static final int HOME_Y = 6;

    /** r=68 pname: to that player's home -&gt; type 68 snapshot; an unknown name -&gt; type 28 refusal. */
    static void visit(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = server.loggedIn(p, out);
        GameServer.Role owner = server.roleNamed(GameServer.text(q, "pname").trim());
        if (self == null) {
            return;
        }
        if (owner == null) {
            notice(out, "\u6ca1\u6709\u8be5\u73a9\u5bb6");
            return;
        }
        enter(server, self, owner);
        home(server, out, q, p, 68);
    }

    /** Puts the player in owner's home, at the home position, with the home bar (kind 1); its map is told it goes. */
    static void enter(GameServer server, GameServer.Role self, GameServer.Role owner) {
        server.leave(self);
        self.mapId = owner.id;
        self.x = HOME_X;
        self.y = HOME_Y;
        self.kind = 1;
    }

    /** r=69: back from the furniture list: drops the preview -&gt; type 69: B, snapshot, B, the owner's profile. */
    static void back(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = server.loggedIn(p, out);
        if (self == null) {
            return;
        }
        server.previews.remove(p);
        GameServer.Role owner = server.roles.get(self.mapId);
        out.writeByte(69);
        out.writeByte(0);
        byte[] snapshot = snapshot(server, q, p);
        out.write(snapshot, 1, snapshot.length - 1);
        out.writeByte(0);
        BagRequests.profile(server, owner == null ? self : owner, out);
    }

    /** r=70: out of the home to the world map, on the street (kind 2) -&gt; type 13 snapshot. */
    static void goOut(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = server.roles.get(p);
        if (self != null) {
            server.previews.remove(p);
            self.mapId = GameServer.START_MAP;
            self.x = GameServer.START_X;
            self.y = GameServer.START_Y;
            self.kind = 2;
        }
        server.snapshot(out, q, p);
    }

    /**
     * r=71 startindex (1-based) -&gt; type 71: B n; I prev, I next (0 = none), n x (U name, I id, U desc, I price).
     */
    static void catalogue(DataOutputStream out, Map<String, String> q) throws IOException {
        int start = Math.max(1, GameServer.number(q, "startindex", 1));
        int n = Math.max(0, Math.min(PAGE, NAMES.length - start + 1));
        out.writeByte(71);
        out.writeByte(n);
        if (n == 0) {
            return;
        }
        out.writeInt(start > 1 ? Math.max(1, start - PAGE) : 0);
        out.writeInt(start + n <= NAMES.length ? start + n : 0);
        for (int i = start - 1; i < start - 1 + n; i++) {
            out.writeUTF(NAMES[i]);
            out.writeInt(1001 + i);
            out.writeUTF(NAMES[i] + ": " + PRICES[i] + "\u661f\u5e01");
            out.writeInt(PRICES[i]);
        }
    }

    /** r=72 hid: shows the piece in the home the player is in -&gt; type 68 snapshot. */
    static void preview(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        int piece = GameServer.number(q, "hid", 0) - 1001;
        if (server.loggedIn(p, out) == null) {
            return;
        }
        if (piece < 0 || piece >= NAMES.length) {
            notice(out, "\u6ca1\u6709\u8fd9\u4ef6\u5bb6\u5177");
            return;
        }
        server.previews.put(p, piece);
        home(server, out, q, p, 68);
    }

    /** r=73 hid: buys the piece for the player's own home when its star coins suffice -&gt; type 68, else type 28. */
    static void buy(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = server.loggedIn(p, out);
        int piece = GameServer.number(q, "hid", 0) - 1001;
        if (self == null) {
            return;
        }
        if (piece < 0 || piece >= NAMES.length) {
            notice(out, "\u6ca1\u6709\u8fd9\u4ef6\u5bb6\u5177");
            return;
        }
        if (self.money < PRICES[piece]) {
            notice(out, "\u661f\u5e01\u4e0d\u8db3: " + NAMES[piece] + "\u9700\u8981" + PRICES[piece] + "\u661f\u5e01");
            return;
        }
        self.money -= PRICES[piece];
        furniture(server, self.id).add(piece);
        server.previews.remove(p);
        home(server, out, q, p, 68);
    }

    /** The home the player is in, built from its owner's furniture (and the player's preview), as a snapshot of this type. */
    static void home(GameServer server, DataOutputStream out, Map<String, String> q, int p, int type) throws IOException {
        byte[] snapshot = snapshot(server, q, p);
        snapshot[0] = (byte) type;
        out.write(snapshot);
    }

    static byte[] snapshot(GameServer server, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = server.roles.get(p);
        GameServer.Role owner = server.roles.get(self.mapId);
        if (owner != null) {
            build(server, owner, server.previews.get(p));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        server.snapshot(new DataOutputStream(bytes), q, p);
        return bytes.toByteArray();
    }

    /** Puts the owner's home (with the previewed piece, if any) in the stand-in's maps. */
    static void build(GameServer server, GameServer.Role owner, Integer preview) {
        GameServer.GameMap map = new GameServer.GameMap();
        map.id = owner.id;
        map.name = owner.name + "\u7684\u5bb6";
        map.tiles = new byte[8][10];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                map.tiles[y][x] = (byte) (x == 0 || y == 0 || x == 9 || y == 7 ? 1 : 0);
            }
        }
        List<Integer> pieces = new ArrayList<Integer>(furniture(server, owner.id));
        if (preview != null) {
            pieces.add(preview);
        }
        for (int i = 0; i < pieces.size() && i < 8; i++) {
            map.tiles[1][1 + i] = 1;
        }
        map.cells = new byte[] {GameServer.OPEN, GameServer.WALL};
        server.maps.put(map.id, map);
    }

    static List<Integer> furniture(GameServer server, int owner) {
        List<Integer> pieces = server.homes.get(owner);
        if (pieces == null) {
            pieces = new ArrayList<Integer>();
            server.homes.put(owner, pieces);
        }
        return pieces;
    }

    /** Type 28: UB kind 1 (0 would cost the client one star coin), U text shown as a hint. */
    static void notice(DataOutputStream out, String text) throws IOException {
        out.writeByte(28);
        out.writeByte(1);
        out.writeUTF(text);
    }
}
