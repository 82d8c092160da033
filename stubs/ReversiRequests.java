// Part of the stand-in for the game server, no part of the project: reversi at a game arena (r=80-84).

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Arenas with each player's record (by player id) and reversi games (by player id). The challenger plays black and
 * moves first. An owner on a phone (GameServer.onPhone) is sent the start event on its next r=12 poll and plays its
 * own moves; another owner's side is played plainly, one move on a later poll of the player (r=84 with no move of its
 * own): it takes the first legal cell in row order. A game ends when the board is full or no one can move, when a
 * player's turn runs out (38 sub 9) or it runs away (38 sub 10), or when the owner closes its arena (r=81). Replies:
 * r=80/81 type 12 with a flag event (38 sub 16) on the owner; r=82 type 82; r=83 type 12 with the start event 37 (or
 * a type 93 hint); r=84 type 84 with the board, the end events (38 sub 9 gave up or 38 sub 10 fled, 38 sub 12
 * winner, once to each player), both players and the chat.
 */
public class ReversiRequests {
    public static final int ARENA_FLAG = 0x80;
    public static final int SIZE = 8;

    /** A player's arena: open or not, and its record of games. */
    public static class Arena {
        public int owner;
        public boolean open;
        public int gtype = 1;
        public int wins, losses, escapes, score;
        /** 新手 until the player first opens an arena, then 棋手. */
        public String title = "\u65b0\u624b";
    }

    public static class Game {
        public int id;
        public int black;
        public int white;
        /** 0 empty, 1 black, 2 white. */
        public final byte[][] board = new byte[SIZE][SIZE];
        public int turn;
        public int moves;
        public int last = -1;
        public boolean over;
        public int winner;
        /** The player that ran away or whose turn ran out (timedOut), or 0. */
        public int fled;
        public boolean timedOut;
        /** The players that were sent the end events. */
        public final List<Integer> told = new ArrayList<Integer>();
        public final List<Integer> played = new ArrayList<Integer>();
    }

    public static class State {
        public final Map<Integer, Arena> arenas = new LinkedHashMap<Integer, Arena>();
        public final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
        public int nextGame = 1;
        byte[][] frames;
    }

    /** Player p's arena and record. */
    public static Arena record(GameServer server, int p) {
        Arena arena = server.reversi.arenas.get(p);
        if (arena == null) {
            arena = new Arena();
            arena.owner = p;
            server.reversi.arenas.put(p, arena);
        }
        return arena;
    }

    /** The open arena of player p, or null. */
    static Arena arena(GameServer server, int p) {
        Arena arena = server.reversi.arenas.get(p);
        return arena != null && arena.open ? arena : null;
    }

    /** Opens an arena for role p (flag 0x80 on its unit); used by r=80 and for 邻居小美 at the start. */
    public static Arena open(GameServer server, int p, int gtype) {
        Arena arena = record(server, p);
        arena.open = true;
        arena.title = "\u68cb\u624b";
        arena.gtype = gtype;
        server.roles.get(p).flags |= ARENA_FLAG;
        return arena;
    }

    /** r=80 (gid = the owner, gtype = the game): opens the arena; the other phones on the map see its flag. */
    static void openArena(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role role = server.loggedIn(p, out);
        if (role == null) {
            return;
        }
        open(server, p, GameServer.number(q, "gtype", 1));
        byte[] flag = flagEvent(p, 0);
        events(server, out, flag);
        server.tell(role, flag);
    }

    /** r=81: leaves (closes) the player's arena; an owner that leaves during a game runs away from it. */
    static void leaveArena(GameServer server, DataOutputStream out, int p) throws IOException {
        GameServer.Role role = server.loggedIn(p, out);
        if (role == null) {
            return;
        }
        Game game = server.reversi.games.get(p);
        if (game != null && game.white == p && !game.over) {
            end(game, game.black, p);
        }
        record(server, p).open = false;
        role.flags &= ~ARENA_FLAG;
        byte[] flag = flagEvent(p, 1);
        events(server, out, flag);
        server.tell(role, flag);
    }

    /** r=82 gid: I owner (0 = none), B slot; then I wins, I losses, I escapes, I score, B level, U title, U name. */
    static void arenaInfo(GameServer server, DataOutputStream out, Map<String, String> q) throws IOException {
        int gid = GameServer.number(q, "gid", 0);
        Arena arena = arena(server, gid);
        out.writeByte(82);
        if (arena == null) {
            out.writeInt(0);
            out.writeByte(0);
            return;
        }
        GameServer.Role owner = server.roles.get(gid);
        out.writeInt(gid);
        out.writeByte(arena.gtype);
        out.writeInt(arena.wins);
        out.writeInt(arena.losses);
        out.writeInt(arena.escapes);
        out.writeInt(arena.score);
        out.writeByte(owner.level);
        out.writeUTF(arena.title);
        out.writeUTF(owner.name);
    }

    /**
     * r=83 gid = the owner: starts a game, the challenger black; the start event 37 (owner, challenger), and 37
     * (challenger, owner) to the owner's phone.
     */
    static void challenge(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        int gid = GameServer.number(q, "gid", 0);
        if (server.loggedIn(p, out) == null) {
            return;
        }
        if (arena(server, gid) == null || gid == p) {
            hint(out, "\u64c2\u53f0\u4e0d\u5b58\u5728");
            return;
        }
        Game game = new Game();
        game.id = server.reversi.nextGame++;
        game.black = p;
        game.white = gid;
        game.turn = p;
        game.board[3][3] = game.board[4][4] = 2;
        game.board[3][4] = game.board[4][3] = 1;
        server.reversi.games.put(p, game);
        server.reversi.games.put(gid, game);
        events(server, out, SocialRequests.event(37, gid, p, 0));
        GameServer.Role owner = server.roles.get(gid);
        if (GameServer.onPhone(owner)) {
            SocialRequests.send(server, owner, SocialRequests.event(37, p, gid, 0));
        }
    }

    /**
     * r=84: applies the moves in d (38 sub 8: cell offsetX by value; 38 sub 9: the sender's turn ran out; 38 sub 10:
     * the sender runs away); with no move of p's and the turn on the other side, plays one move of that side;
     * answers the board as player p sees it, then p's chat lines (msg=) as the poll relays them.
     */
    static void play(GameServer server, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        GameServer.Role role = server.loggedIn(p, out);
        if (role == null) {
            return;
        }
        server.record(role, q);
        Game game = server.reversi.games.get(p);
        out.writeByte(84);
        if (game == null) {
            out.writeInt(-1);
            out.writeUTF("\u6ca1\u6709\u6e38\u620f");
            return;
        }
        byte[] d = StandInHttp.hex(q.get("d"));
        int moves = game.moves;
        for (int i = 4; d != null && i + 8 <= d.length; i += 8) {
            int type = d[i];
            if ((type & 0xC0) == 0xC0) {
                i -= 7;
                continue;
            }
            int sub = d[i + 1];
            int cell = (short) ((d[i + 2] & 0xFF) << 8 | d[i + 3] & 0xFF);
            if (type == 38 && sub == 8 && !game.over && game.turn == p && cell >= 0 && cell < SIZE * SIZE) {
                move(game, p, cell / SIZE, cell % SIZE);
            } else if (type == 38 && (sub == 9 || sub == 10) && !game.over) {
                end(game, other(game, p), p);
                game.timedOut = sub == 9;
            }
        }
        if (!game.over && game.turn != p && game.moves == moves && !GameServer.onPhone(server.roles.get(game.turn))) {
            int[] cell = firstLegal(game, game.turn);
            move(game, game.turn, cell[0], cell[1]);
        }
        update(server, out, game, p);
        WorldRequests.messages(server, out, role, q);
    }

    static int other(Game game, int p) {
        return p == game.black ? game.white : game.black;
    }

    static int color(Game game, int p) {
        return p == game.black ? 1 : 2;
    }

    /** The cells player p's piece at (r, c) would turn over; none when the cell is taken. */
    static List<int[]> flips(Game game, int p, int r, int c) {
        List<int[]> all = new ArrayList<int[]>();
        if (game.board[r][c] != 0) {
            return all;
        }
        int mine = color(game, p);
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                List<int[]> line = new ArrayList<int[]>();
                int y = r + dr;
                int x = c + dc;
                while ((dr != 0 || dc != 0) && y >= 0 && y < SIZE && x >= 0 && x < SIZE
                        && game.board[y][x] == 3 - mine) {
                    line.add(new int[] {y, x});
                    y += dr;
                    x += dc;
                }
                if (!line.isEmpty() && y >= 0 && y < SIZE && x >= 0 && x < SIZE && game.board[y][x] == mine) {
                    all.addAll(line);
                }
            }
        }
        return all;
    }

    static int[] firstLegal(Game game, int p) {
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                if (!flips(game, p, r, c).isEmpty()) {
                    return new int[] {r, c};
                }
            }
        }
        return null;
    }

    /** Places p's piece at (r, c) when legal, then hands the turn on (kept when the other cannot move). */
    static void move(Game game, int p, int r, int c) {
        List<int[]> flips = flips(game, p, r, c);
        if (flips.isEmpty()) {
            return;
        }
        byte mine = (byte) color(game, p);
        game.board[r][c] = mine;
        for (int[] f : flips) {
            game.board[f[0]][f[1]] = mine;
        }
        game.moves++;
        game.last = r * SIZE + c;
        game.played.add(game.last);
        if (firstLegal(game, other(game, p)) != null) {
            game.turn = other(game, p);
        } else if (firstLegal(game, p) == null) {
            int black = count(game, 1);
            int white = count(game, 2);
            game.over = true;
            game.winner = black > white ? game.black : white > black ? game.white : 0;
        }
    }

    static void end(Game game, int winner, int fled) {
        game.over = true;
        game.winner = winner;
        game.fled = fled;
    }

    static int count(Game game, int color) {
        int n = 0;
        for (byte[] row : game.board) {
            for (byte b : row) {
                n += b == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Type 84 body: I t, Z 1, S round, I gameId, B gtype, I turn owner, B cols, B rows, cells (piece 1/2 in
     * bits 3.., bit 0 = p may take it), B last cell, B black count, B white count; B n events; Z 1, B 2
     * players (I serial, U name, U title, S score, S wins, S losses, S escapes); the piece and cell images.
     */
    static void update(GameServer server, DataOutputStream out, Game game, int p) throws IOException {
        Arena arena = record(server, game.white);
        for (int id : new int[] {game.black, game.white}) {
            Arena player = record(server, id);
            if (game.over && game.told.isEmpty() && game.winner != 0) {
                boolean fled = game.fled == id && !game.timedOut;
                player.wins += game.winner == id ? 1 : 0;
                player.losses += game.winner == id ? 0 : 1;
                player.score += game.winner == id ? 1 : fled ? -2 : -1;
                player.escapes += fled ? 1 : 0;
            }
        }
        out.writeInt(server.clock++);
        out.writeBoolean(true);
        out.writeShort(game.moves);
        out.writeInt(game.id);
        out.writeByte(arena.gtype);
        out.writeInt(game.over ? 0 : game.turn);
        out.writeByte(SIZE);
        out.writeByte(SIZE);
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                boolean take = !game.over && game.turn == p && !flips(game, p, r, c).isEmpty();
                out.writeByte(game.board[r][c] << 3 | (take ? 1 : 0));
            }
        }
        out.writeByte(game.last);
        out.writeByte(count(game, 1));
        out.writeByte(count(game, 2));
        if (game.over && !game.told.contains(p)) {
            game.told.add(p);
            out.writeByte(game.fled != 0 ? 2 : 1);
            if (game.fled != 0) {
                out.write(event38(game.fled, game.timedOut ? 9 : 10, -1, game.timedOut ? game.fled : game.id));
            }
            out.write(event38(p, 12, -1, game.winner));
        } else {
            out.writeByte(0);
        }
        out.writeBoolean(true);
        out.writeByte(2);
        for (int id : new int[] {p, other(game, p)}) {
            GameServer.Role role = server.roles.get(id);
            Arena a = record(server, id);
            out.writeInt(id);
            out.writeUTF(role.name);
            out.writeUTF(a.title);
            out.writeShort(a.score);
            out.writeShort(a.wins);
            out.writeShort(a.losses);
            out.writeShort(a.escapes);
        }
        byte[][] frames = frames(server);
        for (int k = 0; k < 2; k++) {
            out.writeByte(2);
            for (int i = 0; i < 2; i++) {
                out.writeInt(frames[k * 2 + i].length);
                out.write(frames[k * 2 + i]);
            }
        }
    }

    /** PNGs: black piece, white piece (7x7), plain cell, selectable cell (9x9). */
    static byte[][] frames(GameServer server) throws IOException {
        if (server.reversi.frames == null) {
            Color[] colors = {Color.BLACK, Color.WHITE, new Color(0x2E8B57), new Color(0x7FD88F)};
            byte[][] frames = new byte[4][];
            for (int i = 0; i < 4; i++) {
                int size = i < 2 ? 7 : 9;
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(colors[i]);
                g.fillRect(0, 0, size, size);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                frames[i] = png.toByteArray();
            }
            server.reversi.frames = frames;
        }
        return server.reversi.frames;
    }

    /** Event 38 (12 bytes): I target, B sub, S x, I value, padding. */
    static byte[] event38(int target, int sub, int x, int value) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(record);
        r.writeByte(38);
        r.writeInt(target);
        r.writeByte(sub);
        r.writeShort(x);
        r.writeInt(value);
        return record.toByteArray();
    }

    /** Event 38 sub 16 on the owner: op 0 sets, op 1 clears the arena flag. */
    static byte[] flagEvent(int owner, int op) throws IOException {
        return event38(owner, 16, op, ARENA_FLAG);
    }

    /** Type 12: I t, S 0 units, B 0, I n, n x 12-byte events, B 0 messages. */
    static void events(GameServer server, DataOutputStream out, byte[]... records) throws IOException {
        out.writeByte(12);
        out.writeInt(server.clock++);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(records.length);
        for (byte[] record : records) {
            out.write(record);
            out.write(new byte[12 - record.length]);
        }
        out.writeByte(0);
    }

    /** Type 93 with status -1 (nothing more read): the text shows as a hint. */
    static void hint(DataOutputStream out, String text) throws IOException {
        out.writeByte(93);
        out.writeByte(-1);
        out.writeInt(0);
        out.writeUTF(text);
    }
}
