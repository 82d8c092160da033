/*
 * Drives the running game through its forum, blog and ranking screens with keypad presses and
 * soft-key commands, then checks what the open menu shows and which requests the GameServer
 * logged. Every test starts with world(), which reaches the map with no dialog open. Steps then
 * alternate an action (press, menuRow, cmd, type) with a wait (waitState, waitRows, until),
 * because the game answers on its own thread after a network round trip. The helpers read game
 * fields by reflection through MidletHarness, and lastRequest and count search server.requests.
 * All tests in the class share one emulator and one server, so idle() brings the game back to the
 * bare map before each new screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Forum (*1), blogs (*2) and rankings, against the stand-in (stubs/ForumRequests). */
public class ForumTest extends MidletHarness {
    /**
     * These shadow the inherited String OK: here OK is the code of the 5 key, which picks, and TAB
     * is the code of the 6 key, which moves to the next tab of a forum screen.
     */
    static final int TAB = Canvas.KEY_NUM6, OK = Canvas.KEY_NUM5;

    /**
     * Opens the second board, pages forward and back, opens the newest thread and its replies,
     * then opens the board's best threads.
     */
    @Test
    public void forumBoardsThreadsPagesThreadAndReplies() throws Exception {
        world();
        star(Canvas.KEY_NUM1);
        waitState(86);
        assertTrue(rows().containsAll(list("\u7efc\u5408\u8ba8\u8bba", "\u6e38\u620f\u653b\u7565")));
        menuRow(1);
        waitRows(list("\u5e16\u5b504", "\u5e16\u5b503", "\u5e16\u5b502", "\u4e0b\u4e00\u9875"));
        assertEquals(list("\u67e5\u770b", "\u53d1\u8d34", "\u67e5\u770b\u7cbe\u8d34", "\u79bb\u5f00"), tabs());
        // The first page starts at index 1 and shows three threads, so the next-page row asks for
        // index 1 + 3 = 4, as the next check confirms.
        assertTrue(lastRequest("r=50").contains("&startindex=1&flag=2"));
        // Row 3 is the next-page row, below the three thread rows.
        menuRow(3);
        waitRows(list("\u4e0a\u4e00\u9875", "\u5e16\u5b501"));
        assertTrue(lastRequest("r=50").contains("&startindex=4&flag=2"));
        // On the second page row 0 is the previous-page row, so OK on the first row goes back.
        press(OK);
        waitRows(list("\u5e16\u5b504", "\u5e16\u5b503", "\u5e16\u5b502", "\u4e0b\u4e00\u9875"));
        // Back on page one, OK on row 0 opens the newest thread, whose page shows its title in
        // brackets and then its body.
        press(OK);
        waitState(41);
        assertTrue(page().contains("[\u5e16\u5b504]") && page().contains("\u6b63\u65874"));
        // One TAB then OK lists the replies (state 42), numbered from 0 and shown as name then
        // text.
        press(TAB);
        press(OK);
        waitState(42);
        waitRows(list("[0] \u963f\u5f3a: \u9876"));
        // tab(3) moves three tabs right to the fourth and waits for the bare map (state 0).
        tab(3);
        // best threads: the third tab of the board
        star(Canvas.KEY_NUM1);
        waitState(86);
        menuRow(1);
        // Waits for the board screen before pressing TAB, so the presses reach the tabs and not
        // the board list.
        waitState(40);
        press(TAB);
        press(TAB);
        press(OK);
        waitRows(list("\u5e16\u5b501"));
        // The best-thread list is asked with flag=4 rather than flag=2, and its request ends with
        // &x=/.
        assertTrue(lastRequest("r=50").endsWith("&flag=4&x=/"));
    }

    /**
     * Posts a thread, edits its title, replies to it and reposts it to the blog, then deletes the
     * repost from the blog.
     */
    @Test
    public void postEditReplyRepostInTheForumThenDeleteFromTheBlog() throws Exception {
        world();
        star(Canvas.KEY_NUM1);
        waitState(86);
        menuRow(2);
        waitRows(list("\u653b\u75651"));
        // The board's second tab opens the new-thread form, whose text fields 0 and 1 are the
        // title and the body.
        press(TAB);
        press(OK);
        type(0, "\u65b0\u624b\u62a5\u5230");
        type(1, "\u5927\u5bb6\u597d");
        cmd("okCommand");
        waitRows(list("\u65b0\u624b\u62a5\u5230", "\u653b\u75651"));
        // The post request names the board by the hex of its name, with flag=2.
        assertTrue(lastRequest("r=51").contains("&flag=2&pname=" + hex("\u6e38\u620f\u653b\u7565")));
        press(OK);
        waitState(41);
        // Two TABs reach the third tab, which opens the edit form already filled with the current
        // title.
        press(TAB);
        press(TAB);
        press(OK);
        assertEquals("\u65b0\u624b\u62a5\u5230", ((javax.microedition.lcdui.TextField) form().get(0)).getString());
        type(0, "\u65b0\u624b\u6765\u4e86");
        cmd("okCommand");
        waitRows(list("\u65b0\u624b\u6765\u4e86", "\u653b\u75651"));
        press(OK);
        waitState(41);
        // OK on the thread's first tab opens the reply form.
        press(OK);
        type(0, "\u6b22\u8fce");
        cmd("okCommand");
        waitState(41);
        press(TAB);
        press(OK);
        // The reply list shows the player's own name, read from Unit.player, in front of the reply
        // text.
        waitRows(list("[0] " + me() + ": \u6b22\u8fce"));
        // the reply list's tab 离开 leaves the forum
        tab(3);
        star(Canvas.KEY_NUM1);
        waitState(86);
        menuRow(2);
        waitRows(list("\u65b0\u624b\u6765\u4e86", "\u653b\u75651"));
        press(OK);
        waitState(41);
        // Three TABs reach the fourth tab, which sends the repost request r=91.
        for (int i = 0; i < 3; i++) {
            press(TAB);
        }
        press(OK);
        // The repost brings no state to wait for, so the test waits for the request itself.
        until(() -> lastRequest("r=91") != null);
        // The repost puts the marked title and the original body into the request, with flag=1.
        assertTrue(lastRequest("r=91").contains("&title=" + hex("[\u8f6c\u8f7d]\u65b0\u624b\u6765\u4e86") + "&content=" + hex("\u5927\u5bb6\u597d") + "&flag=1"));
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(0);
        // until with contains, not waitRows, because the blog list can hold other rows besides the
        // repost.
        until(() -> rows().contains("[\u8f6c\u8f7d]\u65b0\u624b\u6765\u4e86"));
        menuRow(rows().indexOf("[\u8f6c\u8f7d]\u65b0\u624b\u6765\u4e86"));
        waitState(41);
        assertTrue(rows().contains("\u5220\u9664\u6b63\u6587"));
        // Row 4 of the open post asks for the delete confirmation (state 43), and row 1 of that
        // confirmation deletes and returns to the map.
        menuRow(4);
        waitState(43);
        menuRow(1);
        waitState(0);
        assertTrue(lastRequest("r=54").contains("&titleid="));
        // posts() counts every title that contains the text, so the bracketed repost would count
        // as well; a count of 1 means the repost is gone and the forum thread is still there.
        assertEquals(1, posts("\u65b0\u624b\u6765\u4e86"));
    }

    /**
     * Walks through the six rows of the blog menu: writes an article, then opens the player's own
     * blog, a named player's blog, the latest list and the popular list.
     */
    @Test
    public void blogsMineAPlayersLatestPopularAndWriteAnArticle() throws Exception {
        world();
        star(Canvas.KEY_NUM2);
        waitState(39);
        assertEquals(list("\u6211\u7684\u535a\u5ba2", "\u73a9\u5bb6\u535a\u5ba2", "\u6700\u65b0\u535a\u5ba2", "\u4eba\u6c14\u535a\u5ba2", "\u7f16\u5199\u6587\u7ae0", "\u535a\u5ba2\u8bbe\u5b9a"), rows());
        menuRow(4);
        type(0, "\u7b2c\u4e00\u7bc7");
        type(1, "\u4f60\u597d");
        cmd("okCommand");
        // Requests persist across tests of the class, so the test waits for an r=51 that carries
        // this article's title rather than any r=51.
        until(() -> lastRequest("r=51") != null && lastRequest("r=51").contains(hex("\u7b2c\u4e00\u7bc7")));
        // A blog article is sent as r=51 with no flag, while a forum post carries flag=2.
        assertFalse(lastRequest("r=51").contains("flag="));
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(0);
        waitRows(list("\u7b2c\u4e00\u7bc7"));
        // GameCanvas.blogName matches the name the server holds for this player's blog.
        assertEquals(server.forum.blogs.get(me()).name, get(game(), "blogName"));
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(1);
        // The named player's blog lists its three entries, newest first.
        type(0, "\u5c0f\u660e");
        cmd("okCommand");
        waitRows(list("\u65e5\u8bb03", "\u65e5\u8bb02", "\u65e5\u8bb01"));
        assertEquals("\u5c0f\u660e\u7684\u535a\u5ba2", get(game(), "blogName"));
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(2);
        // The latest list holds three entries and a next-page row, and its request names the list
        // by the hex of "/latest".
        waitRows(list("\u7b2c\u4e00\u7bc7", "\u65e5\u8bb03", "\u65e5\u8bb02", "\u4e0b\u4e00\u9875"));
        assertTrue(lastRequest("r=50").contains("pname=" + hex("/latest")));
        idle();
        // popular: the most replied first
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(3);
        waitRows(list("\u65e5\u8bb02", "\u7b2c\u4e00\u7bc7", "\u65e5\u8bb03", "\u4e0b\u4e00\u9875"));
        assertTrue(lastRequest("r=50").contains("pname=" + hex("/reply")));
    }

    /**
     * Loads the blog settings, picks an icon on the second icon page and a colour, renames the
     * blog and saves all of it in one request.
     */
    @Test
    public void blogSettingsIconsColourAndName() throws Exception {
        world();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(5);
        waitState(45);
        // Opening the settings asks r=57 with ptype=0 and styleid=0.
        assertTrue(lastRequest("r=57").contains("&ptype=0&styleid=0"));
        menuRow(1);
        waitRows(list("\u56fe\u68481", "\u56fe\u68482", "\u56fe\u68483", "\u4e0b\u4e00\u9875"));
        menuRow(3);
        // Icons come three to a page, so the second page holds the previous-page row and then
        // icons 4 and 5; row 1 picks icon 4, and the request shows styleid=4.
        waitRows(list("\u4e0a\u4e00\u9875", "\u56fe\u68484", "\u56fe\u68485"));
        menuRow(1);
        waitState(45);
        assertTrue(lastRequest("r=57").contains("&ptype=1&styleid=4"));
        menuRow(3);
        waitRows(list("\u7c89\u7ea2", "\u5929\u84dd", "\u6d45\u7eff", "\u4e0b\u4e00\u9875"));
        // Row 1 of the colour list picks its second colour.
        menuRow(1);
        waitState(45);
        menuRow(4);
        type(0, "\u6211\u7684\u5c0f\u7a9d");
        cmd("okCommand");
        waitState(45);
        menuRow(5);
        until(() -> lastRequest("r=59") != null);
        // The save request r=59 carries the chosen colour value, icon id 4 and the new name in
        // hex.
        assertTrue(lastRequest("r=59").contains("blogcolor1=" + 0xCCE6FF + "&blogcolor2=0&blogiconid1=4&blogiconid2=1&blogname=" + hex("\u6211\u7684\u5c0f\u7a9d")));
        // Saving is confirmed by a chat message, after which the server holds the new name.
        until(() -> chatSeen("\u535a\u5ba2\u8bbe\u5b9a\u5df2\u4fdd\u5b58"));
        assertEquals("\u6211\u7684\u5c0f\u7a9d", server.forum.blogs.get(me()).name);
    }

    /**
     * Opens the rankings with a chat command, pages one category forward and back, then opens the
     * actions for one ranked player.
     */
    @Test
    public void rankingCategoriesAndPages() throws Exception {
        world();
        chat(".c.rank");
        // The ranking menu arrives with a map poll, so waitPoll brings that poll forward.
        waitPoll(36);
        // Rows 1 to 3 are the three categories; row 0 is left unchecked.
        assertEquals(list("\u7b49\u7ea7\u6392\u884c", "\u535a\u5ba2\u4eba\u6c14", "\u53d1\u5e16\u6392\u884c"), rows().subList(1, 4));
        menuRow(1);
        waitState(37);
        // Row 1 is asked as rtype=1 from index 1; each page holds three ranked rows and a
        // next-page row, so page two starts at index 4.
        assertTrue(lastRequest("r=45").contains("&rtype=1&startindex=1"));
        List<String> first = rows();
        assertTrue(first.get(0).startsWith("1 "));
        assertEquals("\u4e0b\u4e00\u9875", first.get(3));
        menuRow(3);
        until(() -> !rows().isEmpty() && rows().get(0).equals("\u4e0a\u4e00\u9875"));
        assertTrue(lastRequest("r=45").contains("&rtype=1&startindex=4"));
        menuRow(0);
        // Going back asks page one again and must show exactly the same rows.
        waitRows(first);
        // a row opens the player's actions (chat / add friend) on the name it shows
        menuRow(1);
        waitState(38);
        // A row reads as rank, space, name, so split(" ")[1] is the name the action menu takes as
        // its title.
        assertEquals(first.get(1).split(" ")[1], get(game(), "title"));
    }

    /**
     * Each form is refused while a required text is blank: the form stays shown, and nothing is
     * sent for it.
     */
    @Test
    public void blankTitleReplyPlayerNameAndBlogNameAreRefused() throws Exception {
        world();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(4);
        type(0, "\u53ea\u6709\u9898\u76ee");
        cmd("okCommand");
        // The form still showing after okCommand means the article with an empty body was not
        // accepted.
        assertTrue(shown() instanceof Form);
        cmd("backCommand");
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(1);
        // A name of spaces only counts as blank.
        type(0, "  ");
        cmd("okCommand");
        assertTrue(shown() instanceof Form);
        type(0, "\u6ca1\u8fd9\u4eba");
        cmd("okCommand");
        // An unknown name passes the form and is rejected by the server with a chat message.
        until(() -> chatSeen("\u6ca1\u6709\u8be5\u73a9\u5bb6"));
        idle();
        star(Canvas.KEY_NUM2);
        waitState(39);
        menuRow(5);
        waitState(45);
        // The count of save requests before the blank name; it must not change.
        int saved = count("r=59");
        menuRow(4);
        type(0, " ");
        cmd("okCommand");
        assertTrue(shown() instanceof Form);
        cmd("backCommand");
        waitState(45);
        assertEquals(saved, count("r=59"));
        // No request at all ever carried the hex of the refused title.
        assertNull(lastRequest(hex("\u53ea\u6709\u9898\u76ee")));
    }

    // ---- helpers ----

    /** In the world with no dialog open (the welcome menu closed). */
    static void world() throws Exception {
        // start() reuses the emulator and server already running in this class; screen 15 is the
        // map, so a logged-in game skips the login.
        start();
        if (screen() != 15) {
            enterWorld();
            waitState(93);
            // Row 5 closes the welcome menu (state 93).
            menuRow(5);
        }
        idle();
    }

    /** Backs out of forms and menus until the map shows with no dialog for a second. */
    static void idle() throws Exception {
        // Each round backs out of any form or non-zero state and resets the quiet count; five
        // quiet rounds in a row, 200 ms apart, end the loop. After 60 rounds it stops anyway, and
        // until() then fails with diagnostics if state is still not 0.
        for (int quiet = 0, i = 0; quiet < 5 && i < 60; i++) {
            if (shown() instanceof Form) {
                cmd("backCommand");
                quiet = 0;
            } else if (state() != 0) {
                cmd("backCommand");
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(200);
            }
        }
        until(() -> state() == 0);
    }

    /** Picks the n-th tab of a forum screen (the first is chosen when it opens); 离开 ends the forum. */
    static void tab(int n) throws Exception {
        // The first tab is already selected, so n presses reach tab index n; tab(3) selects the
        // fourth tab.
        for (int i = 0; i < n; i++) {
            press(TAB);
        }
        press(OK);
        waitState(0);
    }

    /** Waits for a state the next map poll brings, bringing the poll (every 10-20 s) forward. */
    static void waitPoll(final int s) throws Exception {
        // nextRefreshTime is cleared on every check, not just once, so a later poll time the game
        // sets is cleared again until the state shows.
        until(() -> {
            set("GameCanvas", "nextRefreshTime", 0L);
            return state() == s;
        });
    }

    static void star(int digit) throws Exception {
        // The star key followed by a digit opens a screen.
        press(Canvas.KEY_STAR);
        press(digit);
    }

    /**
     * Finds the command by its GameCanvas field name, where formCommand goes by label; the 300 ms
     * pause gives the game time to handle it.
     */
    static void cmd(String field) throws Exception {
        call(game(), "commandAction", (Command) get("GameCanvas", field), shown());
        Thread.sleep(300);
    }

    /** ## opens the chat room; the text goes out with the poll that OK starts; back returns to the map. */
    static void chat(String text) throws Exception {
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_POUND);
        type(0, text);
        cmd("okCommand");
        cmd("backCommand");
    }

    /** The rows of the open menu as the player reads them. */
    static List<String> rows() throws Exception {
        // Gives an empty list when no menu is open, so checks such as waitRows can compare before
        // the menu shows; the wrapped lines of each row are joined with no separator.
        List<String> rows = new ArrayList<String>();
        Object menu = get("ScrollMenu", "currentInstance");
        String[][] lines = menu == null ? null : (String[][]) get(menu, "itemLines");
        for (int i = 0; lines != null && i < lines.length; i++) {
            rows.add(String.join("", lines[i]));
        }
        return rows;
    }

    static List<String> tabs() throws Exception {
        // Unlike rows(), this throws when no menu is open.
        return list((String[]) get(get("ScrollMenu", "currentInstance"), "tabLabels"));
    }

    /** The text pane of the open menu. */
    static String page() throws Exception {
        StringBuilder text = new StringBuilder();
        // The lines of each page are joined and every page ends with a newline, so contains()
        // checks span the whole text.
        for (String[] lines : (String[][]) get(get("ScrollMenu", "currentInstance"), "pageLines")) {
            text.append(String.join("", lines)).append('\n');
        }
        return text.toString();
    }

    static void until(Check check) throws Exception {
        try {
            // Rethrows waitUntil's failure with the state, the rows and up to the last four
            // requests; Math.max keeps subList valid when fewer than four requests were logged.
            waitUntil(check);
        } catch (AssertionError e) {
            List<String> r = server.requests;
            throw new AssertionError("state " + state() + " rows " + rows() + " last " + r.subList(Math.max(0, r.size() - 4), r.size()));
        }
    }

    static void waitRows(final List<String> expected) throws Exception {
        try {
            // The rows must match in content, order and count.
            until(() -> rows().equals(expected));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + rows() + " state " + state() + ", expected " + expected);
        }
    }

    static boolean chatSeen(String text) throws Exception {
        // String.valueOf turns a null list into "null" instead of throwing, and contains then
        // searches the list's string form.
        return String.valueOf(get("GameCanvas", "messageList")).contains(text);
    }

    static String me() throws Exception {
        // The name of Unit.player, as it shows in reply lists and blog keys.
        return (String) get(get("Unit", "player"), "name");
    }

    static int posts(String title) {
        int n = 0;
        // Counts every post whose title contains the text, so a title with a prefix counts as
        // well.
        for (ForumRequests.Post post : server.forum.posts) {
            n += post.title.contains(title) ? 1 : 0;
        }
        return n;
    }

    static List<String> list(String... items) {
        // Returns a modifiable ArrayList copy of the items.
        return new ArrayList<String>(java.util.Arrays.asList(items));
    }

}
