import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Reversi at a game arena (issue 9): the arena menus, the challenge, play on screen 28, the result screen 29. */
public class ReversiTest extends MidletHarness {
    static final String BACK = "\u8fd4\u56de";

    /** In the world with no menu open; the first call logs in and closes the welcome menu (虚拟世界). */
    static void inWorld() throws Exception {
        if (server == null) {
            enterWorld();
            waitState(93);
            menuRow(5);
        } else if (screen() == 28) {
            quit();
        }
        waitFor(15);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return get("ScrollMenu", "currentInstance") == null && (Integer) get(game(), "state") == 0; } });
    }

    static int me() throws Exception {
        return (Integer) get(get("Unit", "player"), "serial");
    }

    /** Looks at the neighbor's arena (*5 nearby players, the neighbor, 查擂) and challenges it, up to screen 28. */
    static ReversiRequests.Game challenge(String[] board) throws Exception {
        inWorld();
        ReversiRequests.open(server, server.neighbor.id, 1);
        server.reversi.startBoard = board;
        lookAtNeighborsArena();
        assertTrue(menuText().contains("\u6311\u6218") && menuText().contains(server.neighbor.name));
        menuRow(1);
        waitFor(28);
        assertTrue(lastRequest("r=83").contains("gid=" + server.neighbor.id));
        return server.reversi.games.get(me());
    }

    /** *5 nearby players, the neighbor, 查擂: the arena info (state 82). */
    static void lookAtNeighborsArena() throws Exception {
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM5);
        waitUntil(new Check() { public boolean ok() throws Exception { return menuText().contains("\u90bb\u5c45"); } });
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception { return menuText().contains("\u67e5\u64c2"); } });
        menuRow(12);
        waitState(82);
        assertTrue(lastRequest("r=82").contains("gid=" + server.neighbor.id));
    }

    /** Moves the board cursor to (row, col) with 2/4/6/8 and places a piece with 5. */
    static void place(int row, int col) throws Exception {
        int cols = ((Number) get("MapView", "gridCols")).intValue();
        while ((Byte) get("GameCanvas", "cursor") / cols != row) {
            press((Byte) get("GameCanvas", "cursor") / cols < row ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        while ((Byte) get("GameCanvas", "cursor") % cols != col) {
            press((Byte) get("GameCanvas", "cursor") % cols < col ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        press(Canvas.KEY_NUM5);
    }

    static byte[][] board() throws Exception {
        return (byte[][]) get("MapView", "minimapData");
    }

    /** The result text once screen 29 shows; then a key goes back to the world. */
    static String result() throws Exception {
        waitFor(29);
        String text = menuText();
        press(Canvas.KEY_NUM5);
        waitFor(15);
        return text;
    }

    @Test
    public void openArenaSeeItsInfoAndLeaveIt() throws Exception {
        inWorld();
        left();
        waitState(1);
        menuRow(5);
        waitState(81);
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return ((Integer) get(get("Unit", "player"), "flags") & 0x80) != 0; } });
        String open = lastRequest("r=80");
        assertTrue(open.contains("gid=" + me()) && open.contains("gtype=1"));
        assertNotNull(server.reversi.arenas.get(me()));

        left();
        waitState(83);
        menuRow(1);
        waitState(82);
        assertTrue(lastRequest("r=82").contains("gid=" + me()));
        String info = menuText();
        assertTrue(info, info.contains("\u9ed1\u767d\u68cb") && info.contains(server.roles.get(me()).name));
        assertFalse("no challenge at one's own arena", info.contains("\u6311\u6218"));
        press(Canvas.KEY_NUM5);
        waitState(0);

        left();
        waitState(83);
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return ((Integer) get(get("Unit", "player"), "flags") & 0x80) == 0; } });
        assertNotNull(lastRequest("r=81"));
        assertNull(server.reversi.arenas.get(me()));
    }

    @Test
    public void lookAtAnotherPlayersArenaAndChallengeIt() throws Exception {
        ReversiRequests.Game game = challenge(null);
        assertEquals(me(), game.black);
        assertEquals(server.neighbor.id, game.white);
        assertEquals(game.id, get("GameState", "focusY"));
        Object[] plots = (Object[]) get("GameState", "plots");
        assertEquals(server.neighbor.id, get(plots[1], "serial"));
        assertEquals(1, board()[2][3] & 1);
        quit();
    }

    @Test
    public void playMovesTheCursorPlacesAPieceAndOpensTheGameMenu() throws Exception {
        final ReversiRequests.Game game = challenge(null);
        place(2, 3);
        waitUntil(new Check() { public boolean ok() throws Exception { return board()[2][3] >> 3 == 1; } });
        assertEquals(Integer.valueOf(2 * 8 + 3), game.played.get(0));
        // the other side answered with a legal cell; it is the player's turn again
        final int reply = game.played.get(1);
        assertEquals(2, board()[reply / 8][reply % 8] >> 3);
        assertFalse((Boolean) get("GameCanvas", "myTurn"));

        cmd("selectCommand");
        waitState(84);
        String menu = menuText();
        for (String row : new String[] {"\u5bf9\u624b\u8d44\u6599", "\u672c\u4eba\u8d44\u6599", "\u804a\u5929\u5ba4", "\u5f3a\u9000\u6e38\u620f"}) {
            assertTrue(menu, menu.contains(row));
        }
        menuRow(1);
        waitState(87);
        assertTrue(menuText().contains(server.neighbor.name));
        press(Canvas.KEY_NUM5);
        waitState(0);
        cmd("selectCommand");
        menuRow(2);
        waitState(87);
        assertTrue(menuText().contains(server.roles.get(me()).name));
        press(Canvas.KEY_NUM5);
        waitState(0);

        cmd("selectCommand");
        menuRow(3);
        type(0, "good game");
        formCommand(OK);
        waitUntil(new Check() { public boolean ok() throws Exception { return server.chat.toString().contains("good game"); } });
        formCommand(BACK);
        assertEquals(game(), shown());
        quit();
        assertEquals(game.white, game.winner);
        assertEquals(me(), game.fled);
    }

    @Test
    public void theGameEndsInAWinALossOrWhenTheOpponentRunsAway() throws Exception {
        challenge(rows("B", 0, "_WBBBBBB"));
        place(0, 0);
        String win = result();
        assertTrue(win, win.contains("\u4f60\u8d62\u4e86!") && win.contains("\u5206\u6570 +1"));

        challenge(rows("W", 7, "WWWWW_WB"));
        place(7, 5);
        String loss = result();
        assertTrue(loss, loss.contains("\u4f60\u8f93\u4e86!") && loss.contains("\u5206\u6570 -1"));

        challenge(null).opponentFlees = true;
        place(2, 3);
        String fled = result();
        assertTrue(fled, fled.contains("\u4f60\u8d62\u4e86,\u5bf9\u65b9\u5df2\u9003\u8dd1!"));
    }

    @Test
    public void theBoardTakesOnlySelectableCellsAndKeepsTheCursorOnIt() throws Exception {
        final ReversiRequests.Game game = challenge(null);
        place(0, 0);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM4);
        assertEquals((byte) 0, get("GameCanvas", "cursor"));
        place(7, 7);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        assertEquals((byte) 63, get("GameCanvas", "cursor"));
        Thread.sleep(1000);
        assertTrue(game.played.isEmpty());
        assertFalse((Boolean) get("GameCanvas", "myTurn"));
        quit();
    }

    @Test
    public void arenaInfoOfAPlayerWithoutArenaOffersNoChallenge() throws Exception {
        inWorld();
        server.reversi.arenas.remove(server.neighbor.id);
        int challenges = count("r=83");
        lookAtNeighborsArena();
        String info = menuText();
        assertTrue(info, info.contains("\u65e0\u64c2\u53f0\u4fe1\u606f"));
        assertFalse(info.contains("\u6311\u6218"));
        press(Canvas.KEY_NUM5);
        waitState(0);
        assertEquals(challenges, count("r=83"));
    }

    /** 强退游戏 from the game menu, then the result screen back to the world. */
    static void quit() throws Exception {
        cmd("selectCommand");
        waitState(84);
        menuRow(4);
        String text = result();
        assertTrue(text, text.contains("\u4f60\u8f93\u4e86,\u4f60\u5df2\u9003\u8dd1!"));
    }

    /** A board filled with one piece ("B" or "W") but for one row; '_' is empty. */
    static String[] rows(String fill, int r, String row) {
        String[] rows = new String[8];
        java.util.Arrays.fill(rows, "CCCCCCCC".replace("C", fill));
        rows[r] = row;
        return rows;
    }

    static void cmd(String field) throws Exception {
        call(game(), "commandAction", get("GameCanvas", field), shown());
        Thread.sleep(300);
    }
}
