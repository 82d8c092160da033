import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Reversi at a game arena: the arena menus, the challenge of 邻居小美's open arena, play on screen 28 against the
 * stand-in, which plays her side, the result screen 29. Her own phone is the test's requests to the stand-in.
 */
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
    static ReversiRequests.Game challenge() throws Exception {
        inWorld();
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

    /** 人物 → 游戏 → 黑白棋: opens the player's arena. */
    static void openArena() throws Exception {
        left();
        waitState(1);
        menuRow(5);
        waitState(81);
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return ((Integer) get(get("Unit", "player"), "flags") & 0x80) != 0; } });
    }

    /** The arena menu's 退擂: closes the player's arena. */
    static void closeArena() throws Exception {
        left();
        waitState(83);
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return ((Integer) get(get("Unit", "player"), "flags") & 0x80) == 0; } });
    }

    @Test
    public void openArenaSeeItsInfoAndLeaveIt() throws Exception {
        inWorld();
        openArena();
        String open = lastRequest("r=80");
        assertTrue(open.contains("gid=" + me()) && open.contains("gtype=1"));
        assertTrue(server.reversi.arenas.get(me()).open);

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

        closeArena();
        assertNotNull(lastRequest("r=81"));
        assertFalse(server.reversi.arenas.get(me()).open);
    }

    @Test
    public void lookAtAnotherPlayersArenaAndChallengeIt() throws Exception {
        ReversiRequests.Game game = challenge();
        assertEquals(me(), game.black);
        assertEquals(server.neighbor.id, game.white);
        assertEquals(game.id, get("GameState", "reversiGameId"));
        Object[] plots = (Object[]) get("GameState", "reversiPlayers");
        assertEquals(server.neighbor.id, get(plots[1], "serial"));
        assertEquals(1, board()[2][3] & 1);
        quit();
    }

    @Test
    public void playMovesTheCursorPlacesAPieceAndOpensTheGameMenu() throws Exception {
        final ReversiRequests.Game game = challenge();
        place(2, 3);
        // the answer to the move names the other side, whose clock (30 s) starts
        waitUntil(new Check() { public boolean ok() throws Exception {
            return board()[2][3] >> 3 == 1 && get("GameState", "turnPlayerId").equals(server.neighbor.id); } });
        assertTrue((Boolean) get("GameCanvas", "opponentTurn"));
        assertEquals(Integer.valueOf(2 * 8 + 3), game.played.get(0));
        // a later poll brings its legal cell; it is the player's turn again
        waitUntil(new Check() { public boolean ok() throws Exception { return !(Boolean) get("GameCanvas", "opponentTurn"); } });
        final int reply = game.played.get(1);
        assertEquals(2, board()[reply / 8][reply % 8] >> 3);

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
        final String line = server.roles.get(me()).name + ": good game";
        waitUntil(new Check() { public boolean ok() throws Exception { return get("GameCanvas", "messageList").toString().contains(line); } });
        formCommand(BACK);
        assertEquals(game(), shown());
        int score = ReversiRequests.record(server, me()).score;
        quit();
        // 38 sub 10 names the game (the compact records' header) and the player who runs away
        assertTrue(count(String.format("%08X260AFFFF%08X", game.id, me())) > 0);
        assertEquals(game.white, game.winner);
        assertEquals(me(), game.fled);
        assertEquals("running away costs two points", score - 2, ReversiRequests.record(server, me()).score);
    }

    @Test
    public void aTurnLeftToRunOutLosesTheGameAndTheRecordCountsIt() throws Exception {
        challenge();
        int losses = ReversiRequests.record(server, me()).losses;
        // no move for 30 s: the client gives up (38 sub 9) and the stand-in ends the game for both sides
        assertTrue("no result screen", waitForScreen(29, 45000));
        assertTrue(lastRequest("r=84").contains("2609FFFF"));
        String lost = result();
        assertTrue(lost, lost.contains("\u4f60\u8f93\u4e86!") && lost.contains("-1"));
        assertTrue(get("GameCanvas", "messageList").toString().contains("\u4f60\u5df2\u7ecf\u653e\u5f03"));
        String record = gameInfo();
        assertTrue(record, record.contains("\u8d1f" + (losses + 1)));
    }

    @Test
    public void anOwnerOnItsPhonePlaysItsSideAgainstAnotherPhone() throws Exception {
        inWorld();
        openArena();
        final int other = anotherPhone();
        waitForUnit(other, true);
        phone(other, "r=83&gid=" + me());
        // the start event reaches the owner's phone on its next poll
        assertTrue("no board", waitForScreen(28, 25000));
        final ReversiRequests.Game game = server.reversi.games.get(me());
        assertEquals(other, game.black);
        // black's move (38 sub 8, cell 2*8+3) from its phone shows on the owner's board; white is the owner's own
        phone(other, "r=84&d=000000002608001300000000");
        waitUntil(new Check() { public boolean ok() throws Exception { return board()[2][3] >> 3 == 1; } });
        place(2, 4);
        waitUntil(new Check() { public boolean ok() throws Exception { return game.played.size() == 2; } });
        assertEquals(Integer.valueOf(2 * 8 + 4), game.played.get(1));
        final int polls = count("r=84&p=" + me());
        waitUntil(new Check() { public boolean ok() throws Exception { return count("r=84&p=" + me()) > polls + 1; } });
        assertEquals("no move is played for a side on a phone", 2, game.played.size());
        int wins = ReversiRequests.record(server, me()).wins;
        // black runs away (38 sub 10): its answer names the owner the winner, and the owner's phone shows it
        java.io.DataInputStream answer = phone(other, "r=84&d=00000000260AFFFF00000000");
        byte[] bytes = new byte[answer.available()];
        answer.readFully(bytes);
        String end = String.format("26%08x0cffff%08x", other, me());
        assertTrue(new java.math.BigInteger(1, bytes).toString(16).contains(end));
        String won = result();
        assertTrue(won, won.contains("\u4f60\u8d62\u4e86,\u5bf9\u65b9\u5df2\u9003\u8dd1!"));
        closeArena();
        String record = gameInfo();
        assertTrue(record, record.contains("\u80dc" + (wins + 1) + " "));
        phone(other, "r=18");
        waitForUnit(other, false);
    }

    /** 人物 → 游戏信息 (r=85): the player's reversi record as the menu shows it; a key closes it. */
    static String gameInfo() throws Exception {
        left();
        waitState(1);
        menuRow(1);
        waitState(60);
        menuRow(4);
        waitState(92);
        String text = menuText();
        press(Canvas.KEY_NUM5);
        return text;
    }

    @Test
    public void whenTheOwnerClosesItsArenaDuringTheGameThePlayerWinsAndTheArenaIsGone() throws Exception {
        challenge();
        place(2, 3);
        waitUntil(new Check() { public boolean ok() throws Exception { return board()[2][3] >> 3 == 1; } });
        neighborsPhone("r=81");
        String fled = result();
        assertTrue(fled, fled.contains("\u4f60\u8d62\u4e86,\u5bf9\u65b9\u5df2\u9003\u8dd1!"));
        String record = gameInfo();
        assertTrue(record, record.contains("\u80dc1 "));
        // her arena is closed: its info offers no challenge
        inWorld();
        int challenges = count("r=83");
        lookAtNeighborsArena();
        String info = menuText();
        assertTrue(info, info.contains("\u65e0\u64c2\u53f0\u4fe1\u606f"));
        assertFalse(info.contains("\u6311\u6218"));
        press(Canvas.KEY_NUM5);
        waitState(0);
        assertEquals(challenges, count("r=83"));
        neighborsPhone("r=80&gtype=1");
    }

    @Test
    public void theBoardTakesOnlySelectableCellsAndKeepsTheCursorOnIt() throws Exception {
        final ReversiRequests.Game game = challenge();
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
        assertFalse((Boolean) get("GameCanvas", "opponentTurn"));
        quit();
    }

    /** 强退游戏 from the game menu, then the result screen back to the world. */
    static void quit() throws Exception {
        cmd("selectCommand");
        waitState(84);
        menuRow(4);
        String text = result();
        assertTrue(text, text.contains("\u4f60\u8f93\u4e86,\u4f60\u5df2\u9003\u8dd1!"));
    }

    static void cmd(String field) throws Exception {
        call(game(), "commandAction", get("GameCanvas", field), shown());
        Thread.sleep(300);
    }
}
