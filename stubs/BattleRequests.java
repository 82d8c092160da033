// Part of the stand-in for the game server, no part of the project: dodgeball battles (r=37 start or join, r=31 turns, type 11 challenges on the r=12 poll).

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * A battle puts the player in court slot 2 (slots 0..5 are its side, 6..11 the other; slots 2k and 2k+1 are one
 * row's two cells) against a monster (random encounter, or a script's type 11 event naming no player) or another
 * player (闪避球PK: a type 11 event naming that player), both played plainly by the stand-in from slot 8.
 * Each round the client's first r=31 carries its actions (type 25: B sub, B target slot, S arg); the stand-in
 * answers 31 (wait) and on the next r=31 resolves the round in speed order: 1 throw (power 0..8) hits whoever
 * stands in the target slot then for 2*str + 3*power - vit, halved when that fighter only blocks; 3 block;
 * 5 dodge to the row's other cell when it is free; 6 forfeit (leaves the court); 7 item (one from the bag, BagRequests):
 * +30 hp to the target. The plain opponent throws at the first fighter standing on the other side with power 2 + level.
 * A monster's kind is the tile the player stepped on (encounter) or the script's value.
 */
public class BattleRequests {
    /** The time a round's plan gets (ms; the client keeps 5000 of it back), for the battles that start next. */
    public static int countdown = 30000;
    /** The scene (r=16 e=) of a script that starts a battle. */
    public static final int SCENE = 37;
    public static final int PLAYER_SLOT = 2;
    public static final int FOE_SLOT = 8;
    /** Results (the client's outcome): running, win, knocked out, forfeit, draw. */
    public static final int RUNNING = -1, WIN = 0, DEAD = 1, FORFEIT = 2, DRAW = 3;
    /** Monster kinds: 野猫, 小狗, 刺猬. */
    static final String[] MONSTERS = {"\u91ce\u732b", "\u5c0f\u72d7", "\u523a\u732c"};
    static final int[] COLORS = {0xD08030, 0xA0A0A0, 0x705040};
    static final byte[][] sprites = new byte[MONSTERS.length][];

    public static class Fighter {
        public int serial, tier, group = -1, slot, level, speed, str, vit, hp, maxHp;
        public String name;
        /** The role behind it (null for a monster); human = the client plays it. */
        public GameServer.Role role;
        public boolean human, fled;
        /** This round's actions: {sub, target slot, arg}. */
        public List<int[]> actions = new ArrayList<int[]>();

        boolean standing() {
            return hp > 0 && !fled;
        }
    }

    public static class Battle {
        public int id, round, mapId, countdown = BattleRequests.countdown;
        public final List<Fighter> fighters = new ArrayList<Fighter>();
        /** The player's actions for this round arrived. */
        public boolean submitted;
        public int result = RUNNING;
        public int gold, exp;

        public Fighter player() {
            for (Fighter f : fighters) {
                if (f.human) {
                    return f;
                }
            }
            return null;
        }
    }

    // ---- requests ----

    /**
     * r=37 (battleID -1: a random encounter; its d holds the type 11 event with the cell's tile) -&gt; type 37
     * BattleTurn: I t, B round, B 0, I countdown, I battleId, B result, B n, n x Unit(short), S mapId, UB w, UB h,
     * tiles, U name, IMG16 0, IMG16 0, UB k, k x (B tier, IMG16 sprite strip), B 0 (no stats), B 0 msgs.
     * A battle that is over or unknown gets type 35 (battle over).
     */
    static void start(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role role = s.loggedIn(p, out);
        if (role == null) {
            return;
        }
        s.record(role, q);
        int id = GameServer.number(q, "battleID", -1);
        Battle b = id == -1 ? running(s, p) : s.battles.get(id);
        if (id == -1 && b == null) {
            int[] event = typeEleven(StandInHttp.hex(q.get("d")));
            b = monsters(s, role, event == null ? 0 : event[2]);
        }
        if (b == null || b.result != RUNNING || b.player() == null || b.player().role != role) {
            out.writeByte(35);
            return;
        }
        out.writeByte(37);
        out.writeInt(s.clock++);
        out.writeByte(b.round);
        out.writeByte(0);
        out.writeInt(b.countdown);
        out.writeInt(b.id);
        out.writeByte(b.result);
        out.writeByte(b.fighters.size());
        for (Fighter f : b.fighters) {
            unit(out, f);
        }
        out.writeShort(b.mapId);
        byte[][] court = court();
        out.writeByte(court[0].length);
        out.writeByte(court.length);
        for (byte[] row : court) {
            out.write(row);
        }
        out.writeUTF("\u95ea\u907f\u7403\u573a");
        out.writeShort(0);
        out.writeShort(0);
        List<Fighter> missing = new ArrayList<Fighter>();
        String cached = "," + (q.get("m") == null ? "" : q.get("m"));
        for (Fighter f : b.fighters) {
            if (f.role == null && !cached.contains("," + f.tier + ",")) {
                missing.add(f);
            }
        }
        out.writeByte(missing.size());
        for (Fighter f : missing) {
            out.writeByte(f.tier);
            byte[] png = sprite(f.tier - 20);
            out.writeShort(png.length);
            out.write(png);
        }
        out.writeByte(0);
        out.writeByte(0);
    }

    /**
     * r=31 (battleID, round, d = the round's 12-byte type 25 records): the first of a round -&gt; type 31 (wait:
     * I t, B round, B 0, B 0, msgs: its msg= chat relayed as on the r=12 poll); the next -&gt; type 33: I t, B round, B 0, I countdown, B n, n x Ev
     * (25: B sub, B target, I actor, S arg; 26: I serial, B 0 (hp), I change), B result, then B 0 and msgs
     * ("%i" = the text of event i) while running, else B 1 and Stats (I gold, I exp, B level, B 0).
     */
    static void turn(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        Battle b = s.battles.get(GameServer.number(q, "battleID", -1));
        Fighter me = b == null ? null : b.player();
        if (me == null || me.role.id != p || b.result != RUNNING) {
            out.writeByte(35);
            return;
        }
        if (!b.submitted) {
            b.submitted = true;
            byte[] d = StandInHttp.hex(q.get("d"));
            for (int i = 0; d != null && i + 5 <= d.length; i += 12) {
                if (d[i] == 25 && me.actions.size() < 2) {
                    me.actions.add(new int[] {d[i + 1], d[i + 2], (short) ((d[i + 3] & 0xFF) << 8 | d[i + 4] & 0xFF)});
                }
            }
            out.writeByte(31);
            out.writeInt(s.clock++);
            out.writeByte(b.round);
            out.writeByte(0);
            out.writeByte(0);
            WorldRequests.messages(s, out, me.role, q);
            return;
        }
        List<byte[]> events = new ArrayList<byte[]>();
        List<String[]> texts = new ArrayList<String[]>();
        resolve(s, b, events, texts);
        out.writeByte(33);
        out.writeInt(s.clock++);
        out.writeByte(b.round);
        out.writeByte(0);
        out.writeInt(b.countdown);
        out.writeByte(events.size());
        for (byte[] e : events) {
            out.write(e);
        }
        out.writeByte(b.result);
        if (b.result == RUNNING) {
            out.writeByte(0);
            out.writeByte(texts.size());
            for (String[] t : texts) {
                out.writeUTF(t[0]);
                out.writeUTF(t[1]);
            }
            return;
        }
        out.writeByte(1);
        out.writeInt(b.gold);
        out.writeInt(b.exp);
        out.writeByte(me.role.level);
        out.writeByte(0);
    }

    /**
     * A type 11 record in a poll's d (compact: at = the byte after the type: B flags, I value, B sub): value
     * names a player on the same map -&gt; a PK battle against it; any other value &gt;= 0 (a script's) -&gt; a
     * monster of kind value. The player gets the battle's type 11 event (I id, B 0, I battleId) in the answer.
     */
    static void challenge(GameServer s, GameServer.Role self, byte[] d, int at) {
        int value = (d[at + 1] & 0xFF) << 24 | (d[at + 2] & 0xFF) << 16 | (d[at + 3] & 0xFF) << 8 | d[at + 4] & 0xFF;
        GameServer.Role other = s.roles.get(value);
        if (value < 0 || running(s, self.id) != null || other == self) {
            return;
        }
        Battle b;
        if (other == null) {
            b = monsters(s, self, value);
        } else if (other.online && other.mapId == self.mapId) {
            b = newBattle(s, self);
            Fighter foe = fighter(other, FOE_SLOT);
            b.fighters.add(foe);
        } else {
            return;
        }
        byte[] e = new byte[12];
        e[0] = 11;
        for (int i = 0; i < 4; i++) {
            e[1 + i] = (byte) (self.id >> 24 - 8 * i);
            e[6 + i] = (byte) (b.id >> 24 - 8 * i);
        }
        SocialRequests.send(s, self, e);
    }

    /**
     * r=16 e=SCENE (a map entry's script) -&gt; type 16: S 2, a challenger's type 11 event (I player, B 0, I 1 =
     * a 小狗, B 0), its done-marker 28 (I player, B SCENE, I 1), S 0 texts. False for any other scene.
     */
    static boolean scene(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        if (GameServer.number(q, "e", 0) != SCENE || !s.roles.containsKey(p)) {
            return false;
        }
        out.writeByte(16);
        out.writeShort(2);
        byte[] challenge = new byte[12];
        byte[] done = new byte[12];
        challenge[0] = 11;
        done[0] = 28;
        for (int i = 0; i < 4; i++) {
            challenge[1 + i] = done[1 + i] = (byte) (p >> 24 - 8 * i);
        }
        challenge[9] = 1;
        done[5] = SCENE;
        done[9] = 1;
        out.write(challenge);
        out.write(done);
        out.writeShort(0);
        return true;
    }

    // ---- the battle ----

    static Battle running(GameServer s, int p) {
        for (Battle b : s.battles.values()) {
            if (b.result == RUNNING && b.player() != null && b.player().role.id == p) {
                return b;
            }
        }
        return null;
    }

    static Battle newBattle(GameServer s, GameServer.Role role) {
        Battle b = new Battle();
        b.id = s.nextId++;
        b.mapId = role.mapId;
        Fighter me = fighter(role, PLAYER_SLOT);
        me.human = true;
        b.fighters.add(me);
        s.battles.put(b.id, b);
        return b;
    }

    /** A player's fighter: str and vit 4 + level, speed 4 + level, hp 80 + 20 * level. */
    static Fighter fighter(GameServer.Role role, int slot) {
        Fighter f = new Fighter();
        f.role = role;
        f.serial = role.id;
        f.name = role.name;
        f.tier = role.face;
        f.group = role.hair;
        f.slot = slot;
        f.level = role.level;
        f.str = f.vit = f.speed = 4 + role.level;
        f.hp = f.maxHp = 80 + 20 * role.level;
        return f;
    }

    /** A monster of the player's level: "name(level)", serial 100 + kind, str 3 + level, vit 2 + level, hp 30 + 10 * level. */
    static Battle monsters(GameServer s, GameServer.Role role, int kind) {
        Battle b = newBattle(s, role);
        kind = Math.abs(kind) % MONSTERS.length;
        Fighter m = new Fighter();
        m.level = role.level;
        m.serial = 100 + kind;
        m.tier = 20 + kind;
        m.name = MONSTERS[kind] + "(" + m.level + ")";
        m.slot = FOE_SLOT;
        m.str = 3 + m.level;
        m.vit = 2 + m.level;
        m.speed = 4 + m.level;
        m.hp = m.maxHp = 30 + 10 * m.level;
        b.fighters.add(m);
        return b;
    }

    static void resolve(GameServer s, Battle b, List<byte[]> events, List<String[]> texts) {
        Fighter me = b.player();
        for (Fighter f : b.fighters) {
            if (!f.human && f.standing()) {
                Fighter target = firstStanding(b, f.slot < 6 ? 6 : 0);
                if (target != null) {
                    f.actions.add(new int[] {1, target.slot, Math.min(8, 2 + f.level)});
                }
            }
        }
        List<Fighter> order = new ArrayList<Fighter>(b.fighters);
        order.sort((x, y) -> y.speed - x.speed);
        for (Fighter f : order) {
            for (int[] a : f.actions) {
                if (f.standing()) {
                    act(s, b, f, a, events, texts);
                }
            }
        }
        for (Fighter f : b.fighters) {
            f.actions.clear();
        }
        b.submitted = false;
        b.round++;
        boolean ours = firstStanding(b, 0) != null;
        boolean theirs = firstStanding(b, 6) != null;
        b.result = me.fled ? FORFEIT : !ours && !theirs ? DRAW : !theirs ? WIN : !ours ? DEAD : RUNNING;
        if (b.result != RUNNING) {
            int levels = 0;
            for (Fighter f : b.fighters) {
                levels += f.slot >= 6 ? f.level : 0;
            }
            b.exp = b.result == WIN ? 10 * levels : b.result == FORFEIT ? 0 : levels;
            b.gold = b.result == WIN ? 5 * levels : 0;
            me.role.money += b.gold;
        }
    }

    static void act(GameServer s, Battle b, Fighter f, int[] a, List<byte[]> events, List<String[]> texts) {
        int sub = a[0];
        Fighter target = a[1] >= 0 ? standingAt(b, a[1]) : null;
        if (sub == 1) {
            events.add(action(f, 1, a[1], a[2]));
            if (target == null) {
                events.add(change(f.serial, 0));
                return;
            }
            int damage = Math.max(1, 2 * f.str + 3 * Math.max(0, Math.min(8, a[2])) - target.vit);
            if (blocks(target)) {
                damage = (damage + 1) / 2;
            }
            target.hp = Math.max(0, target.hp - damage);
            events.add(change(target.serial, -damage));
            if (target.hp == 0) {
                texts.add(new String[] {"%" + (events.size() - 1), target.name + "\u88ab\u51fb\u5012\u4e86!"});
            }
        } else if (sub == 3) {
            events.add(action(f, 3, -1, -1));
        } else if (sub == 5) {
            for (Fighter other : b.fighters) {
                if (other.slot == (f.slot ^ 1) && !other.fled) {
                    return;
                }
            }
            events.add(action(f, 5, -1, -1));
            f.slot ^= 1;
        } else if (sub == 6) {
            events.add(action(f, 6, -1, 1));
            f.fled = true;
        } else if (sub == 7 && target != null && (f.role == null || consume(s, f.role, a[2]))) {
            events.add(action(f, 7, a[1], a[2]));
            int gain = Math.min(30, target.maxHp - target.hp);
            target.hp += gain;
            events.add(change(target.serial, gain));
        }
    }

    /** Takes one of the item from the role's bag (BagRequests); false when it has none. */
    static boolean consume(GameServer s, GameServer.Role role, int itemId) {
        for (BagRequests.Stack stack : BagRequests.pack(s, role).bag.values()) {
            if (stack.itemId == itemId && stack.amount > 0) {
                if (--stack.amount == 0) {
                    BagRequests.pack(s, role).bag.remove(stack.slot);
                }
                return true;
            }
        }
        return false;
    }

    /** Only blocks this round (a block, or the end-of-turn filler, which is the same record). */
    static boolean blocks(Fighter f) {
        for (int[] a : f.actions) {
            if (a[0] != 3) {
                return false;
            }
        }
        return !f.actions.isEmpty();
    }

    static Fighter standingAt(Battle b, int slot) {
        for (Fighter f : b.fighters) {
            if (f.slot == slot && f.standing()) {
                return f;
            }
        }
        return null;
    }

    static Fighter firstStanding(Battle b, int from) {
        for (Fighter f : b.fighters) {
            if (f.slot >= from && f.slot < from + 6 && f.standing()) {
                return f;
            }
        }
        return null;
    }

    // ---- records ----

    /** Type 25 as the client replays it: B sub, B target slot, I actor, S arg. */
    static byte[] action(Fighter f, int sub, int target, int arg) {
        byte[] e = new byte[12];
        e[0] = 25;
        e[1] = (byte) sub;
        e[2] = (byte) target;
        for (int i = 0; i < 4; i++) {
            e[3 + i] = (byte) (f.serial >> 24 - 8 * i);
        }
        e[7] = (byte) (arg >> 8);
        e[8] = (byte) arg;
        return e;
    }

    /** Type 26, a stat change: I serial, B 0 (hp), I value (0 shows a miss). */
    static byte[] change(int serial, int value) {
        byte[] e = new byte[12];
        e[0] = 26;
        for (int i = 0; i < 4; i++) {
            e[1 + i] = (byte) (serial >> 24 - 8 * i);
            e[6 + i] = (byte) (value >> 24 - 8 * i);
        }
        return e;
    }

    /** Unit(short): I serial, B tier, B group, B -1, B -1, B -1, U name, B slot, S speed, B str, B int, B vit, B spi, B level, I 0, S hp, S maxHp, S mp, S maxMp. */
    static void unit(DataOutputStream out, Fighter f) throws IOException {
        out.writeInt(f.serial);
        out.writeByte(f.tier);
        out.writeByte(f.group);
        out.writeByte(-1);
        out.writeByte(-1);
        out.writeByte(-1);
        out.writeUTF(f.name);
        out.writeByte(f.fled ? -1 : f.slot);
        out.writeShort(f.speed);
        out.writeByte(f.str);
        out.writeByte(5);
        out.writeByte(f.vit);
        out.writeByte(5);
        out.writeByte(f.level);
        out.writeInt(0);
        out.writeShort(f.hp);
        out.writeShort(f.maxHp);
        out.writeShort(50);
        out.writeShort(50);
    }

    /** The type 11 record (B type, I id, B flags, I value, B sub) in compact d: {flags, value, sub}, or null. */
    static int[] typeEleven(byte[] d) {
        for (int i = 4; d != null && i < d.length; i++) {
            int b = d[i] & 0xFF;
            if (b == 11 && i + 6 < d.length) {
                return new int[] {d[i + 1], (d[i + 2] & 0xFF) << 24 | (d[i + 3] & 0xFF) << 16 | (d[i + 4] & 0xFF) << 8 | d[i + 5] & 0xFF, d[i + 6]};
            }
            if (b < 0xC0) {
                i += 7;
            }
        }
        return null;
    }

    /** The court: 5 x 5 tiles, a wall (1) round grass (0) with the middle line of wall. */
    static byte[][] court() {
        byte[][] court = new byte[5][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                court[y][x] = (byte) (y == 0 || y == 4 || x == 2 ? 1 : 0);
            }
        }
        return court;
    }

    /** A monster's sprite strip: 3 frames of 24 x 24 in its colour. */
    static synchronized byte[] sprite(int kind) throws IOException {
        if (sprites[kind] == null) {
            BufferedImage image = new BufferedImage(72, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(COLORS[kind]));
            for (int i = 0; i < 3; i++) {
                g.fillOval(24 * i + 3, 4 + i, 18, 18 - i);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            sprites[kind] = png.toByteArray();
        }
        return sprites[kind];
    }
}
