// Part of the stand-in for the game server, no part of the project: teams, friends and partners, matchmaking, mail.

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Social requests of the stand-in, answered from the server's friends, partners, mails and outgoing events:
 * r=9 player lists, r=28 send mail, r=29 mailbox; and the team / friend events the client sends in
 * the d= payload of its polls (record), echoed back as events in the next poll answer (events).
 */
public class SocialRequests {

    /** A mail: id, recipient role id, sender name and face, time, text, protected, shown in a mailbox page. */
    public static class Mail {
        public int id;
        public int to;
        public String from;
        public int face;
        public String time;
        public String text;
        public boolean kept;
        public boolean read;
    }

    /** Mails a mailbox page holds. */
    public static final int PAGE = 3;

    public static Set<Integer> friendsOf(GameServer s, int roleId) {
        Set<Integer> set = s.friends.get(roleId);
        if (set == null) {
            s.friends.put(roleId, set = new LinkedHashSet<Integer>());
        }
        return set;
    }

    // ---- r=9: B 9, B 0, B n, n x (I id, U name, U extra, B flag) ----

    /** stype=1 friends, 2 partner, 7 online match (min..max age, sex = gender index, location = a province or "" for any). */
    static void playerList(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = s.loggedIn(p, out);
        if (self == null) {
            return;
        }
        List<GameServer.Role> list = new ArrayList<GameServer.Role>();
        int stype = GameServer.number(q, "stype", 0);
        if (stype == 1) {
            for (int id : friendsOf(s, p)) {
                list.add(s.roles.get(id));
            }
        } else if (stype == 2 && s.partners.containsKey(p)) {
            list.add(s.roles.get(s.partners.get(p)));
        } else if (stype == 7) {
            int sex = GameServer.number(q, "sex", -1);
            int min = GameServer.number(q, "min", 0);
            int max = GameServer.number(q, "max", 99);
            String location = GameServer.text(q, "location");
            for (GameServer.Role role : s.roles.values()) {
                BagRequests.Pack pack = BagRequests.pack(s, role);
                if (role != self && role.online && (sex < 0 || role.gender == sex) && pack.age >= min && pack.age <= max
                        && (location.length() == 0 || location.equals(pack.region))) {
                    list.add(role);
                }
            }
        }
        list.remove(null);
        out.writeByte(9);
        out.writeByte(0);
        out.writeByte(list.size());
        for (GameServer.Role role : list) {
            out.writeInt(role.id);
            out.writeUTF(role.name);
            out.writeUTF(role.online ? "\u5728\u7ebf" : "\u79bb\u7ebf");
            out.writeByte(role.online ? 1 : 0);
        }
    }

    // ---- r=28: type 28, UB kind (0 = paid 1 coin), U text ----

    static void sendMail(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role self = s.loggedIn(p, out);
        GameServer.Role to = s.roleNamed(GameServer.text(q, "receiver").trim());
        if (self == null) {
            return;
        }
        out.writeByte(28);
        if (to == null) {
            out.writeByte(1);
            out.writeUTF("\u6536\u4fe1\u4eba\u4e0d\u5b58\u5728");
            return;
        }
        Mail mail = new Mail();
        mail.id = s.nextMailId++;
        mail.to = to.id;
        mail.from = self.name;
        mail.face = self.face;
        mail.time = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
        mail.text = GameServer.text(q, "d");
        s.mails.add(mail);
        out.writeByte(0);
        out.writeUTF("\u90ae\u4ef6\u5df2\u53d1\u9001\u7ed9" + to.name);
    }

    // ---- r=29: op 0 first page, 1 delete mailID, 2 protect/unprotect mailID, 3 delete all unprotected in
    //      minMailID..mailID, 4 page after mailID, 5 page before mailID; each answers a page:
    //      type 29, UB n, n x (I id, U from, U time, U text, B face, B protected); the page's mails count as read ----

    static void mailbox(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        if (s.loggedIn(p, out) == null) {
            return;
        }
        int op = GameServer.number(q, "op", 0);
        int id = GameServer.number(q, "mailID", -1);
        List<Mail> box = new ArrayList<Mail>();
        for (Mail mail : s.mails) {
            if (mail.to == p) {
                box.add(mail);
            }
        }
        List<Mail> page = new ArrayList<Mail>();
        for (Mail mail : box) {
            if (op == 1 && mail.id == id && !mail.kept
                    || op == 3 && !mail.kept && mail.id <= id && mail.id >= GameServer.number(q, "minMailID", id)) {
                s.mails.remove(mail);
            } else if (op == 2 && mail.id == id) {
                mail.kept = !mail.kept;
            }
            if (s.mails.contains(mail) && (op == 4 ? mail.id > id : op == 5 ? mail.id < id : true)) {
                page.add(mail);
            }
        }
        // previous page: the last PAGE mails before the id; others: the first PAGE from where the page starts
        if (op == 5 && page.size() > PAGE) {
            page = page.subList(page.size() - PAGE, page.size());
        }
        if (op != 5 && page.size() > PAGE) {
            page = page.subList(0, PAGE);
        }
        out.writeByte(29);
        out.writeByte(page.size());
        for (Mail mail : page) {
            mail.read = true;
            out.writeInt(mail.id);
            out.writeUTF(mail.from);
            out.writeUTF(mail.time);
            out.writeUTF(mail.text);
            out.writeByte(mail.face);
            out.writeByte(mail.kept ? 1 : 0);
        }
    }

    // ---- events in the d= payload of a poll (compact records after the 4-byte id: a type byte and 7 bytes) ----

    /**
     * Type 7 join X's team, 32 invite X (the stand-in's players accept), 8 leave the team, 33 subtype 1 end
     * the team one leads; each team event goes to each role it names. 15 subtype 10: offset 1 add friend, 2 remove
     * friend, 4 leave partner.
     */
    static void record(GameServer s, GameServer.Role self, int type, byte[] d, int at) {
        int id = (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | d[at + 3] & 0xFF;
        GameServer.Role other = s.roles.get(id);
        if (type == 7 && other != null && self.leader == -1) {
            int leader = other.leader == -1 ? other.id : other.leader;
            s.roles.get(leader).leader = leader;
            self.leader = leader;
            sendBoth(s, self, s.roles.get(leader), event(7, self.id, leader, 0));
        } else if (type == 32 && other != null && other.leader == -1 && self.leader != id) {
            self.leader = self.id;
            other.leader = self.id;
            sendBoth(s, self, other, event(32, self.id, other.id, 0));
        } else if (type == 8 && self.leader != -1 && self.leader != self.id) {
            GameServer.Role leader = s.roles.get(self.leader);
            self.leader = -1;
            sendBoth(s, self, leader, event(33, leader.id, self.id, 0));
            endIfAlone(s, leader);
        } else if (type == 33 && d[at + 4] == 1 && self.leader == self.id) {
            for (GameServer.Role role : s.roles.values()) {
                if (role.leader == self.id) {
                    role.leader = -1;
                    send(s, role, event(33, self.id, role.id, 1));
                }
            }
        } else if (type == 15 && d[at] == 10) {
            int offset = (d[at + 1] & 0xFF) << 8 | d[at + 2] & 0xFF;
            int target = (d[at + 3] & 0xFF) << 24 | (d[at + 4] & 0xFF) << 16 | (d[at + 5] & 0xFF) << 8 | d[at + 6] & 0xFF;
            if (offset == 1 && s.roles.containsKey(target) && target != self.id) {
                friendsOf(s, self.id).add(target);
            } else if (offset == 2) {
                friendsOf(s, self.id).remove(target);
            } else if (offset == 4 && s.partners.containsKey(self.id)) {
                s.partners.remove(s.partners.remove(self.id));
            }
        }
    }

    static void endIfAlone(GameServer s, GameServer.Role leader) {
        for (GameServer.Role role : s.roles.values()) {
            if (role != leader && role.leader == leader.id) {
                return;
            }
        }
        leader.leader = -1;
    }

    /** A 12-byte event record: B type, I id, I second id, B subtype, padding. */
    static byte[] event(int type, int id, int second, int subType) {
        byte[] e = new byte[12];
        e[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            e[1 + i] = (byte) (id >> 24 - 8 * i);
            e[5 + i] = (byte) (second >> 24 - 8 * i);
        }
        e[9] = (byte) subType;
        return e;
    }

    static void send(GameServer s, GameServer.Role role, byte[] event) {
        List<byte[]> list = s.outgoing.get(role.id);
        if (list == null) {
            s.outgoing.put(role.id, list = new ArrayList<byte[]>());
        }
        list.add(event);
    }

    /** A team event, to each of the two roles it names. */
    static void sendBoth(GameServer s, GameServer.Role role, GameServer.Role other, byte[] event) {
        send(s, role, event);
        send(s, other, event);
    }

    /**
     * The events waiting for this role, as a poll answer carries them: I m, m x Ev. An arrival (4 mode 2) names the
     * arriving role by its place (1..) among the answer's units, in the id's high byte; it is dropped when the role is
     * not among them.
     */
    static void events(GameServer s, DataOutputStream out, GameServer.Role role, List<GameServer.Role> units)
            throws IOException {
        List<byte[]> list = s.outgoing.remove(role.id);
        List<byte[]> sent = new ArrayList<byte[]>();
        for (byte[] e : list == null ? new ArrayList<byte[]>() : list) {
            if (e[0] == 4 && e[9] == 2) {
                int id = (e[1] & 0xFF) << 24 | (e[2] & 0xFF) << 16 | (e[3] & 0xFF) << 8 | e[4] & 0xFF;
                int place = units.indexOf(s.roles.get(id));
                if (place < 0) {
                    continue;
                }
                e = new byte[] {4, (byte) (place + 1), 0, 0, 0, e[5], e[6], e[7], e[8], 2, 0, 0};
            }
            sent.add(e);
        }
        out.writeInt(sent.size());
        for (byte[] e : sent) {
            out.write(e);
        }
    }
}
