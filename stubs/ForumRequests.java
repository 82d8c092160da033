// Part of the stand-in for the game server, no part of the project: forum boards and threads, blogs, rankings.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Forum (r=90 boards, r=50 with flag 2/4 a board's threads, r=52 a thread, r=56 its replies, r=51/53/54/55/91 post,
 * edit, delete, reply, repost), blogs (r=50 without flag: a player's blog, "/latest", "/reply" = popular; r=57/58/59
 * blog settings) and rankings (the chat command ".c.rank" on the r=12 poll answers the categories, type 46, a
 * trigger of the stand-in's own: no request of the client asks for them; r=45 a ranking page). Lists are paged
 * PAGE rows at a time: startindex is the 1-based first row, prev/next are the startindex of the neighbour pages
 * (0 = none).
 */
public class ForumRequests {
    static final int PAGE = 3;
    static final String[] BOARDS = {"\u7efc\u5408\u8ba8\u8bba", "\u6e38\u620f\u653b\u7565"};
    static final String[] RANKINGS = {"\u7b49\u7ea7\u6392\u884c", "\u535a\u5ba2\u4eba\u6c14", "\u53d1\u5e16\u6392\u884c"};
    static final String[] COLOR_NAMES = {"\u7c89\u7ea2", "\u5929\u84dd", "\u6d45\u7eff", "\u767d\u8272"};
    static final int[] COLORS = {0xF6D2E2, 0xCCE6FF, 0xD8F5C8, 0xFFFFFF};
    static final int ICONS = 5;

    /** A thread on a board, or an article in a blog (board == null). */
    public static class Post {
        public int id;
        public String board;
        public String author;
        public String title;
        public String body;
        public boolean best;
        public final List<String[]> replies = new ArrayList<String[]>();
    }

    /** A player's blog settings: background / text colour, left / right icon, name. */
    public static class Blog {
        public int color1 = COLORS[0];
        public int color2 = 0;
        public int icon1 = 1;
        public int icon2 = 1;
        public String name;
    }

    /** The state: newest post last. */
    public static class Forum {
        public final List<Post> posts = new ArrayList<Post>();
        public final Map<String, Blog> blogs = new java.util.HashMap<String, Blog>();
        public int nextPost = 1;
        /** Roles that asked for the ranking categories. */
        public final java.util.Set<Integer> rankAsked = new java.util.HashSet<Integer>();
    }

    /** The forum state of this server; the first use adds three other players with posts on board 0 and a blog. */
    static Forum forum(GameServer s) {
        if (s.forum == null) {
            s.forum = new Forum();
            String[] names = {"\u5c0f\u660e", "\u5c0f\u7ea2", "\u963f\u5f3a"};
            for (int i = 0; i < names.length; i++) {
                GameServer.Account a = s.newAccount("other" + i, "secret" + i);
                s.newRole(a, s.nextId++, names[i], i % 2, i, i).level = 3 + 2 * i;
                Post post = post(s, BOARDS[0], names[i], "\u5e16\u5b50" + (i + 1), "\u6b63\u6587" + (i + 1));
                post.best = i == 0;
                post(s, null, names[0], "\u65e5\u8bb0" + (i + 1), "\u4eca\u5929" + (i + 1));
            }
            post(s, BOARDS[0], names[1], "\u5e16\u5b504", "\u6b63\u65874").replies.add(new String[] {names[2], "\u9876"});
            post(s, BOARDS[1], names[1], "\u653b\u75651", "\u6b63\u6587").best = true;
            s.forum.posts.get(3).replies.add(new String[] {names[1], "\u8d5e"});
        }
        return s.forum;
    }

    static Post post(GameServer s, String board, String author, String title, String body) {
        Post post = new Post();
        post.id = s.forum.nextPost++;
        post.board = board;
        post.author = author;
        post.title = title;
        post.body = body;
        s.forum.posts.add(post);
        return post;
    }

    static Blog blog(GameServer s, String name) {
        Blog blog = forum(s).blogs.get(name);
        if (blog == null) {
            blog = new Blog();
            blog.name = name + "\u7684\u535a\u5ba2";
            s.forum.blogs.put(name, blog);
        }
        return blog;
    }

    static String self(GameServer s, int p) {
        GameServer.Role role = s.roles.get(p);
        return role == null ? "" : role.name;
    }

    static Post find(GameServer s, Map<String, String> q) {
        int id = GameServer.number(q, "titleid", -1);
        for (Post post : forum(s).posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    /** Writes I prev, I next for the page starting at row start of total rows; returns the rows on it. */
    static int page(DataOutputStream out, int start, int total) throws IOException {
        out.writeInt(start > 1 ? Math.max(1, start - PAGE) : 0);
        out.writeInt(start + PAGE <= total ? start + PAGE : 0);
        return Math.min(PAGE, total - start + 1);
    }

    static void text(DataOutputStream out, int type, String text) throws IOException {
        out.writeByte(type);
        out.writeUTF(text);
    }

    // ---- forum ----

    /** r=90 -&gt; type 90: I n, n x U board name. */
    static void boards(GameServer s, DataOutputStream out) throws IOException {
        forum(s);
        out.writeByte(90);
        out.writeInt(BOARDS.length);
        for (String board : BOARDS) {
            out.writeUTF(board);
        }
    }

    /**
     * r=50 -&gt; type 50: B n (0 none, -1 no such player); I prev, I next, n x (U title, I id), U list name, I colour1,
     * I colour2, 2 x IMG16. flag 2 = a board's threads, 4 = its best threads; no flag = a blog (pname = player,
     * "/latest", "/reply" = most replied).
     */
    static void list(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        String name = GameServer.text(q, "pname");
        int flag = GameServer.number(q, "flag", 0);
        List<Post> rows = new ArrayList<Post>();
        for (Post post : forum(s).posts) {
            boolean inBoard = flag != 0 && name.equals(post.board) && (flag != 4 || post.best);
            boolean inBlog = flag == 0 && post.board == null && (name.startsWith("/") || name.equals(post.author));
            if (inBoard || inBlog) {
                rows.add(0, post);
            }
        }
        if ("/reply".equals(name)) {
            java.util.Collections.sort(rows, (a, b) -> b.replies.size() - a.replies.size());
        }
        out.writeByte(50);
        boolean player = s.roleNamed(name) != null;
        if (flag == 0 && !name.startsWith("/") && !player) {
            out.writeByte(-1);
            return;
        }
        int start = Math.max(1, GameServer.number(q, "startindex", 1));
        if (rows.size() < start) {
            out.writeByte(0);
            return;
        }
        out.writeByte(Math.min(PAGE, rows.size() - start + 1));
        int n = page(out, start, rows.size());
        for (int i = 0; i < n; i++) {
            out.writeUTF(rows.get(start - 1 + i).title);
            out.writeInt(rows.get(start - 1 + i).id);
        }
        Blog blog = player && flag == 0 ? blog(s, name) : null;
        out.writeUTF(blog != null ? blog.name : name);
        out.writeInt(blog != null ? blog.color1 : 0);
        out.writeInt(blog != null ? blog.color2 : 0xFFFFFF);
        image(out, blog != null ? blog.icon1 : 0);
        image(out, blog != null ? blog.icon2 : 0);
    }

    /** r=52 -&gt; type 52: I id, U title, U body (a missing thread answers a chat line). */
    static void read(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        Post post = find(s, q);
        if (post == null) {
            text(out, 54, "\u6587\u7ae0\u4e0d\u5b58\u5728");
            return;
        }
        out.writeByte(52);
        out.writeInt(post.id);
        out.writeUTF(post.title);
        out.writeUTF(post.body);
    }

    /** r=56 -&gt; type 56: B n; I prev, I next, n x (U author, U text). */
    static void replies(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        Post post = find(s, q);
        int start = Math.max(1, GameServer.number(q, "startindex", 1));
        out.writeByte(56);
        if (post == null || post.replies.size() < start) {
            out.writeByte(0);
            return;
        }
        out.writeByte(Math.min(PAGE, post.replies.size() - start + 1));
        int n = page(out, start, post.replies.size());
        for (int i = 0; i < n; i++) {
            out.writeUTF(post.replies.get(start - 1 + i)[0]);
            out.writeUTF(post.replies.get(start - 1 + i)[1]);
        }
    }

    /** r=51 (new thread with flag=2 and pname = board, else a blog article) and r=91 (repost into the own blog). */
    static void write(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        String title = GameServer.text(q, "title");
        String body = GameServer.text(q, "content");
        if (title.trim().length() == 0 || body.trim().length() == 0 || self(s, p).length() == 0) {
            text(out, 51, "\u53d1\u8868\u5931\u8d25");
            return;
        }
        forum(s);
        String board = GameServer.number(q, "flag", 0) == 2 ? GameServer.text(q, "pname") : null;
        post(s, board, self(s, p), title, body);
        text(out, 51, "\u53d1\u8868\u6210\u529f");
    }

    /** r=53 edit, r=54 delete (only the author), r=55 reply (anyone): type 53/54/55, U text. */
    static void change(GameServer s, DataOutputStream out, Map<String, String> q, int p, int r) throws IOException {
        Post post = find(s, q);
        String me = self(s, p);
        if (post == null || r != 55 && !post.author.equals(me)) {
            text(out, r, "\u64cd\u4f5c\u5931\u8d25");
            return;
        }
        if (r == 53) {
            post.title = GameServer.text(q, "title");
            post.body = GameServer.text(q, "content");
        } else if (r == 54) {
            s.forum.posts.remove(post);
        } else {
            post.replies.add(new String[] {me, GameServer.text(q, "reply")});
        }
        text(out, r, "\u64cd\u4f5c\u6210\u529f");
    }

    // ---- blog settings ----

    /** r=58 -&gt; type 58: B n; I prev, I next, n x (U label, I id). ptype 1/2 = left/right icons, 3 = colours. */
    static void styles(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        int ptype = GameServer.number(q, "ptype", 0);
        int total = ptype == 3 ? COLORS.length : ptype == 1 || ptype == 2 ? ICONS : 0;
        int start = Math.max(1, GameServer.number(q, "startindex", 1));
        out.writeByte(58);
        if (total < start) {
            out.writeByte(0);
            return;
        }
        out.writeByte(Math.min(PAGE, total - start + 1));
        int n = page(out, start, total);
        for (int i = start; i < start + n; i++) {
            out.writeUTF(ptype == 3 ? COLOR_NAMES[i - 1] : "\u56fe\u6848" + i);
            out.writeInt(i);
        }
    }

    /**
     * r=57 -&gt; type 57: B kind, I colour1, I colour2, IMG16 left, I left icon, IMG16 right, I right icon,
     * [kind 0: U name]. ptype 0 = the saved settings; 1/2/3 = a preview of left icon / right icon / colour styleid
     * (-1 and 0 keep the client's value).
     */
    static void style(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        int kind = GameServer.number(q, "ptype", 0);
        int id = GameServer.number(q, "styleid", 0);
        Blog blog = blog(s, self(s, p));
        out.writeByte(57);
        out.writeByte(kind);
        boolean colour = kind == 3 && id >= 1 && id <= COLORS.length;
        out.writeInt(kind == 0 ? blog.color1 : colour ? COLORS[id - 1] : -1);
        out.writeInt(kind == 0 ? blog.color2 : colour ? 0 : -1);
        int left = kind == 0 ? blog.icon1 : kind == 1 ? id : 0;
        int right = kind == 0 ? blog.icon2 : kind == 2 ? id : 0;
        image(out, left);
        out.writeInt(left);
        image(out, right);
        out.writeInt(right);
        if (kind == 0) {
            out.writeUTF(blog.name);
        }
    }

    /** r=59: saves the settings; type 59, U text. A blank name is refused. */
    static void saveBlog(GameServer s, DataOutputStream out, Map<String, String> q, int p) throws IOException {
        String name = GameServer.text(q, "blogname").trim();
        if (name.length() == 0) {
            text(out, 59, "\u535a\u5ba2\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        Blog blog = blog(s, self(s, p));
        blog.color1 = GameServer.number(q, "blogcolor1", blog.color1);
        blog.color2 = GameServer.number(q, "blogcolor2", blog.color2);
        blog.icon1 = GameServer.number(q, "blogiconid1", blog.icon1);
        blog.icon2 = GameServer.number(q, "blogiconid2", blog.icon2);
        blog.name = name;
        text(out, 59, "\u535a\u5ba2\u8bbe\u5b9a\u5df2\u4fdd\u5b58");
    }

    /** IMG16 of a 16x16 icon in a colour of its id; id &lt;= 0 sends none. */
    static void image(DataOutputStream out, int id) throws IOException {
        if (id <= 0) {
            out.writeShort(0);
            return;
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, Color.HSBtoRGB(id / 7f, 0.6f, 0.9f));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.writeShort(png.size());
        png.writeTo(out);
    }

    // ---- rankings ----

    /**
     * The chat command ".c.rank" on an r=12 poll: the next poll of that role (the player is back on the map by then)
     * answers type 46: B n, n x (B code, U label). False when the poll is not answered here.
     */
    static boolean command(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        Integer p = GameServer.number(q, "p", 0);
        if (("\n" + GameServer.text(q, "msg") + "\n").contains("\n.c.rank\n")) {
            forum(s).rankAsked.add(p);
            return false;
        }
        if (s.forum == null || !s.forum.rankAsked.remove(p)) {
            return false;
        }
        out.writeByte(46);
        out.writeByte(RANKINGS.length);
        for (int i = 0; i < RANKINGS.length; i++) {
            out.writeByte(i + 1);
            out.writeUTF(RANKINGS[i]);
        }
        return true;
    }

    /**
     * r=45 (rtype, startindex) -&gt; type 45: B 45, B n; I prev, I next,
     * n x U "rank name value", every role ranked by level (1), replies to its blog (2) or posts (3).
     */
    static void ranking(GameServer s, DataOutputStream out, Map<String, String> q) throws IOException {
        final int rtype = GameServer.number(q, "rtype", 0);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (GameServer.Role role : s.roles.values()) {
            int value = rtype == 1 ? role.level : 0;
            for (Post post : forum(s).posts) {
                if (post.author.equals(role.name)) {
                    value += rtype == 2 && post.board == null ? post.replies.size() : rtype == 3 ? 1 : 0;
                }
            }
            rows.add(new Object[] {role.name, value});
        }
        java.util.Collections.sort(rows, (a, b) -> (Integer) b[1] - (Integer) a[1]);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[1] = (i + 1) + " " + rows.get(i)[0] + " " + rows.get(i)[1];
        }
        int start = Math.max(1, GameServer.number(q, "startindex", 1));
        out.writeByte(45);
        out.writeByte(45);
        if (rtype < 1 || rtype > RANKINGS.length || rows.size() < start) {
            out.writeByte(0);
            return;
        }
        out.writeByte(Math.min(PAGE, rows.size() - start + 1));
        int n = page(out, start, rows.size());
        for (int i = start - 1; i < start - 1 + n; i++) {
            out.writeUTF((String) rows.get(i)[1]);
        }
    }
}
