/*
 * Drives the player's home and its tab bar: furniture buying, browsing, visiting a friend, the
 * street and logging out. home() logs in once per class (the static entered flag) and, when not
 * already home, walks the player to the home door. The tests build on the state left by earlier
 * ones and run in name order, a_ to z_, so the log-out runs last. sentSince and find search only
 * the requests logged after an index taken just before an action, so older matching requests from
 * earlier steps cannot satisfy a check, and settle waits until a server reply has been fully taken
 * in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The home (W22): the home bar, 我的家 (浏览 / 装修 / 拜访), the street menu. The log-out test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest extends MidletHarness {
    /**
     * Static, so it lasts across the tests of the class and the login happens only once.
     */
    static boolean entered;

    static int me() throws Exception {
        // GameState.saveKey is the role id; it keys server.roles, and the home's map id equals it.
        return (Integer) get("GameState", "saveKey");
    }

    static GameServer.Role role() throws Exception {
        return server.roles.get(me());
    }

    static Object menu() throws Exception {
        return get("ScrollMenu", "currentInstance");
    }

    static byte mode() throws Exception {
        // MapView.menuState: settle(1) is used after reaching a home and settle(2) after going out
        // to the street.
        return (Byte) get("MapView", "menuState");
    }

    /** The rows of the open menu, as drawn. */
    static String[] rows() throws Exception {
        String[][] lines = (String[][]) get(menu(), "itemLines");
        String[] rows = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Keeps only the first wrapped line of each row, trimmed, and gives "" for a row with
            // no lines; it throws when no menu is open.
            rows[i] = lines[i].length > 0 ? lines[i][0].trim() : "";
        }
        return rows;
    }

    /** The requests the stand-in got from index from on, holding part. */
    static String sentSince(int from, final String part) throws Exception {
        // start is copied into a final local so the anonymous Check can read it; the search runs
        // once more after the wait to return the match.
        final int start = from;
        waitUntil(new Check() { public boolean ok() { return find(start, part) != null; } });
        return find(start, part);
    }

    static String find(int from, String part) {
        // Locked on the list while reading, as count and lastRequest do.
        synchronized (server.requests) {
            for (int i = from; i < server.requests.size(); i++) {
                if (server.requests.get(i).contains(part)) {
                    return server.requests.get(i);
                }
            }
        }
        return null;
    }

    /** Waits until the reply was read: the map screen, nothing pending, the expected mode. */
    static void settle(final int mode) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            // All four must hold together: the map screen, the expected mode, no pending game
            // action and an empty connection queue; the extra 300 ms lets the screen catch up.
            return screen() == 15 && mode() == mode && (Integer) get(game(), "pendingAction") == 0
                && ((Vector<?>) get(get(game(), "connection"), "pending")).isEmpty(); } });
        Thread.sleep(300);
    }

    /** Into the world once, then, when not in a home yet, through the home door of the start map. */
    static void home() throws Exception {
        if (!entered) {
            enterWorld();
            entered = true;
            waitUntil(new Check() { public boolean ok() throws Exception { return menu() != null; } });
            // State 93 is the welcome menu, and row 5 closes it.
            if (state() == 93) {
                menuRow(5);
            }
        }
        if (mode() != 1) {
            // Only when not already at home (mode 1), so repeated calls leave the player where
            // they are.
            walkTo(WorldRequests.HOME_DOOR[0], WorldRequests.HOME_DOOR[1]);
            settle(1);
        }
    }

    /** Opens tab t of the home bar (4/6 move, 5 opens). */
    static void openTab(int t) throws Exception {
        // Starts from the current tab and presses 6 or 4 once per step; the assertion catches a
        // wrong step count, since the bar wraps around.
        int tab = (Integer) get("GameCanvas", "menuTab");
        for (; tab < t; tab++) {
            press(Canvas.KEY_NUM6);
        }
        for (; tab > t; tab--) {
            press(Canvas.KEY_NUM4);
        }
        assertEquals(t, get("GameCanvas", "menuTab"));
        press(Canvas.KEY_NUM5);
    }

    @Test
    public void a_homeDoorLeadsHomeAndTheBarTabsMoveAndOpenTheirScreens() throws Exception {
        home();
        assertEquals(me(), ((Number) get("MapView", "mapId")).intValue());
        assertEquals(1, role().kind);
        for (Object image : (Object[]) get("MapView", "homeButtons")) {
            assertNotNull(image);
        }
        assertTrue((Boolean) get("MapView", "menuVisible"));
        assertEquals(0, get("GameCanvas", "menuTab"));
        press(Canvas.KEY_NUM4);
        // Key 4 from tab 0 wraps to the last tab, 5, and key 6 wraps back to 0.
        assertEquals(5, get("GameCanvas", "menuTab"));
        press(Canvas.KEY_NUM6);
        assertEquals(0, get("GameCanvas", "menuTab"));
        // 博客 / 社交 / 信件 / 我的家 / 衣物和状态 / 离开 and their first rows; each is closed by its back.
        int[] states = {39, 75, 69, 72, 74, 76};
        String[] first = {"\u6211\u7684\u535a\u5ba2", "\u6211\u7684\u597d\u53cb", null, "\u6d4f\u89c8", "\u4eba\u7269", null};
        for (int t = 0; t < 6; t++) {
            openTab(t);
            assertEquals("tab " + t, states[t], state());
            if (first[t] != null) {
                assertEquals(first[t], rows()[0]);
            }
            // Tab 3 closes through its row 3, tabs 2 and 5 through row 0, and the rest through the
            // Cancel command.
            if (t == 3) {
                menuRow(3);
            } else if (t == 2 || t == 5) {
                menuRow(0);
            } else {
                formCommand(CANCEL);
            }
            assertEquals("tab " + t + " closed", 0, state());
        }
    }

    /**
     * Pages the furniture list, fails to buy a piece the player cannot afford, previews and buys a
     * cheaper one, then leaves the list.
     */
    @Test
    public void b_decorateFurnitureListPagesPreviewBuyTooPoorAndBack() throws Exception {
        home();
        openTab(3);
        int from = server.requests.size();
        menuRow(1);
        assertTrue(sentSince(from, "?r=71&").contains("startindex=1"));
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 78; } });
        // Row 0 is the back row labelled labels[6]; three items and a next-page row follow, so
        // page two starts at index 4.
        assertArrayEquals(new String[] {((String[]) get("GameCanvas", "labels"))[6],
            "\u6728\u5e8a", "\u6c99\u53d1", "\u4e66\u67dc", "\u4e0b\u4e00\u9875"}, rows());
        from = server.requests.size();
        menuRow(4);
        assertTrue(sentSince(from, "?r=71&").contains("startindex=4"));
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 78 && rows().length == 5 && rows()[1].equals("\u4e0a\u4e00\u9875"); } });
        assertEquals("\u58c1\u7089", rows()[4]);
        // 壁炉 costs 300: the stand-in refuses and the player sees why.
        menuRow(4);
        assertEquals(79, state());
        from = server.requests.size();
        menuRow(2);
        assertTrue(sentSince(from, "?r=73&").contains("hid=1006"));
        waitUntil(new Check() { public boolean ok() throws Exception {
            return String.valueOf(((Vector<?>) get("GameCanvas", "messageList")).elementAt(0)).contains("\u661f\u5e01\u4e0d\u8db3"); } });
        // The refused purchase leaves the money at 100.
        assertEquals(100, role().money);
        settle(1);
        // Back to page 1 (上一页), preview 沙发 (r=72), the next key reopens 预览/购买, buy it (r=73).
        openTab(3);
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 78; } });
        // Row 2 of page one is the second item; in the item menu (state 79) row 1 previews it and
        // row 2 buys it.
        menuRow(2);
        from = server.requests.size();
        menuRow(1);
        assertTrue(sentSince(from, "?r=72&").contains("hid=1002"));
        settle(1);
        // The preview writes 1 into the low seven bits of map cell [1][1], the same value the
        // server's home list holds after the purchase.
        assertEquals(1, ((byte[][]) get("MapView", "mapData"))[1][1] & 0x7F);
        // The 2 key reopens the item menu while the preview is shown.
        press(Canvas.KEY_NUM2);
        assertEquals(79, state());
        from = server.requests.size();
        menuRow(2);
        assertTrue(sentSince(from, "?r=73&").contains("hid=1002"));
        settle(1);
        // The money falls from 100 to 50, so the piece cost 50.
        assertEquals(50, role().money);
        assertEquals(Arrays.asList(1), server.homes.get(me()));
        // Back from the list: r=69, the home comes back.
        openTab(3);
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 78; } });
        from = server.requests.size();
        menuRow(0);
        assertNotNull(sentSince(from, "?r=69&"));
        settle(1);
        assertEquals(me(), ((Number) get("MapView", "mapId")).intValue());
        assertEquals(0, state());
        // After r=69 the home's profile fills hintTexts[4] with the birthday that BagRequests.pack
        // gives for this role.
        assertEquals(BagRequests.pack(server, role()).birthday, ((String[]) get("GameCanvas", "hintTexts"))[4]);
        // The home's profile came without its pictures; the next profile's pictures are read again.
        assertFalse((Boolean) get("GameCanvas", "dataReady"));
    }

    /**
     * Browsing sets allowAllMenus and hides the bar; two presses of 2 move the player up, and the
     * back row sends r=40 and restores both flags.
     */
    @Test
    public void c_browseHidesTheBarAndLetsThePlayerWalkUntilBack() throws Exception {
        home();
        openTab(3);
        menuRow(0);
        assertTrue((Boolean) get("GameCanvas", "allowAllMenus"));
        assertFalse((Boolean) get("MapView", "menuVisible"));
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        // The server's y dropping below HOME_Y shows that the steps were sent as moves.
        waitUntil(new Check() { public boolean ok() throws Exception { return role().y < HomeRequests.HOME_Y; } });
        // The menu key brings 我的家 back; its back row ends browsing.
        left();
        assertEquals(72, state());
        int from = server.requests.size();
        menuRow(3);
        assertNotNull(sentSince(from, "?r=40&"));
        assertFalse((Boolean) get("GameCanvas", "allowAllMenus"));
        assertTrue((Boolean) get("MapView", "menuVisible"));
    }

    /**
     * Tries the visit list first with no friends, then with the neighbour as a friend, and enters
     * the neighbour's home.
     */
    @Test
    public void d_visitAFriendsHome() throws Exception {
        home();
        // No friends: the list says so and 5 closes it, visiting no one.
        SocialRequests.friendsOf(server, me()).clear();
        openTab(3);
        int from = server.requests.size();
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 18; } });
        // With an empty friend list the list holds a single row, and 5 closes it without sending
        // r=68.
        assertEquals("\u6ca1\u6709\u4eba", rows()[0]);
        press(Canvas.KEY_NUM5);
        assertEquals(0, state());
        assertNull(find(from, "?r=68&"));
        SocialRequests.friendsOf(server, me()).add(server.neighbor.id);
        openTab(3);
        from = server.requests.size();
        menuRow(2);
        // The friend list is fetched with r=9 and stype=1.
        assertTrue(sentSince(from, "?r=9&").contains("stype=1"));
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 18; } });
        from = server.requests.size();
        menuRow(1);
        // Row 1 visits the neighbour; r=68 names the home by the hex of the neighbour's name.
        assertTrue(sentSince(from, "?r=68&").contains("pname=" + hex(server.neighbor.name)));
        settle(1);
        assertEquals(server.neighbor.id, ((Number) get("MapView", "mapId")).intValue());
        // Both the phone's map and the server's record of the role move to the neighbour's id.
        assertEquals(server.neighbor.id, role().mapId);
    }

    /**
     * Goes out to the street, comes home again through the street menu, then logs out.
     */
    @Test
    public void z_streetMenuGoOutGoHomeLogOut() throws Exception {
        home();
        // 离开 → 上街逛逛: r=70, the world map on the street.
        openTab(5);
        int from = server.requests.size();
        menuRow(1);
        assertNotNull(sentSince(from, "?r=70&"));
        // On the street the mode is 2, and the map is the server's START_MAP.
        settle(2);
        assertEquals(GameServer.START_MAP, ((Number) get("MapView", "mapId")).intValue());
        // On the street the menu key's 离开 opens the street menu: 回家 (r=68 with the own name).
        left();
        assertEquals(77, state());
        // Row 7 of the menu (state 77) opens the street menu (state 80).
        menuRow(7);
        assertEquals(80, state());
        from = server.requests.size();
        menuRow(1);
        assertTrue(sentSince(from, "?r=68&").contains("pname="));
        settle(1);
        assertEquals(me(), ((Number) get("MapView", "mapId")).intValue());
        // 离开 → 登出.
        openTab(5);
        menuRow(2);
        // Leaving the map screen, with r=18 found anywhere in the log from index 0, shows the
        // log-out went through.
        waitUntil(new Check() { public boolean ok() throws Exception { return screen() != 15; } });
        assertNotNull(sentSince(0, "?r=18&"));
    }
}
