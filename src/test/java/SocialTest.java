/*
 * Drives the running client's social features through key presses and menu rows. It then checks
 * both sides: client fields, read by reflection through get and call, and the server's friend
 * lists, partners, mails, team leaders and request log. Every test starts from map(), which enters
 * the world once per JVM through the static inWorld flag and backs out of anything left open, so
 * all tests share one session. Tests that change server data clear it first or put it back in a
 * finally block. Helpers such as keys, social, letters, nearby and match chain a key press, a wait
 * on the dialog state number and menuRow choices. param and waitRequest read the request log to
 * verify what the client sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Teams, nearby players, friends and partner, online matchmaking, mail: as a player runs them on the map. */
public class SocialTest extends MidletHarness {
    /**
     * Set once the world has been entered; because it is static, later tests in the same JVM reuse
     * that session instead of entering again.
     */
    static boolean inWorld;

    /** In the world with no dialog, form or pending action: the starting point of every test. */
    static void map() throws Exception {
        if (!inWorld) {
            enterWorld();
            inWorld = true;
            // Waits for statsLoaded so the first test cannot start before the player's stats
            // arrive.
            waitUntil(new Check() { public boolean ok() throws Exception { return (Boolean) get("Unit", "statsLoaded"); } });
        }
        // Presses back at most six times while another displayable shows, the dialog state is
        // non-zero or a scroll menu is open. The bound keeps a stuck screen from looping forever;
        // the waitUntil below then fails instead.
        for (int i = 0; i < 6 && (shown() != game() || state() != 0 || get("ScrollMenu", "currentInstance") != null); i++) {
            back();
        }
        waitUntil(new Check() { public boolean ok() throws Exception {
            // pendingAction must also be 0, so a reply still in flight from the previous test
            // cannot land in the next one.
            return shown() == game() && state() == 0 && (Integer) get(game(), "pendingAction") == 0; } });
    }

    static void back() throws Exception {
        // Sends the back command straight to the canvas's commandAction with the current
        // displayable, as a soft key would. The sleep lets the client react before the next check.
        call(game(), "commandAction", (Command) get("GameCanvas", "backCommand"), shown());
        Thread.sleep(300);
    }

    /** Presses the keys (a star first when star) until the dialog state shows: a reply landing in the same frame eats a key. */
    static void keys(boolean star, int key, int state) throws Exception {
        // Up to three attempts, each waiting up to 3000 ms; if the state is already showing,
        // nothing is pressed at all. The final waitState fails the test if every attempt missed.
        for (int i = 0; i < 3 && state() != state; i++) {
            if (star) {
                press(Canvas.KEY_STAR);
            }
            press(key);
            long end = System.currentTimeMillis() + 3000;
            while (state() != state && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        waitState(state);
    }

    /** 社交 (key 9) and one of its rows: 1 好友, 2 在线速配, 3 附近玩家, 4 队伍, 5 伴侣. */
    static void social(int row) throws Exception {
        // State 63 is the social menu that key 9 opens.
        keys(false, Canvas.KEY_NUM9, 63);
        menuRow(row);
    }

    /** *3 信件 and one of its rows: 1 发邮件, 2 邮件箱, 3 收邮件. */
    static void letters(int row) throws Exception {
        // State 69 is the letters menu.
        keys(true, Canvas.KEY_NUM3, 69);
        menuRow(row);
    }

    /** *5: the nearby players; row 1 (the neighbor) and the action row of its menu (playerMenuLabels). */
    static void nearby(int action) throws Exception {
        // Row 0 of nearbyNames is not the neighbor, so the assertion checks row 1 before opening
        // that player's menu, which shows as state 4.
        keys(true, Canvas.KEY_NUM5, 3);
        assertTrue(((String[]) get(game(), "nearbyNames"))[1].contains(server.neighbor.name));
        menuRow(1);
        waitState(4);
        menuRow(action);
    }

    static int me() throws Exception {
        // saveKey is the key of the player's role in server.roles and the id used in the server's
        // friend, partner and mail records.
        return (Integer) get("GameState", "saveKey");
    }

    static Object player() throws Exception {
        return get("Unit", "player");
    }

    /** The chat input, once the chat form shows. */
    static String chatInput() throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() == get("GameCanvas", "sharedForm"); } });
        return ((TextField) get("GameCanvas", "inputField")).getString();
    }

    static void waitChat(final String text) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            // Matches against the whole message list's toString, so the text counts wherever it
            // appears in any line.
            return ((Vector<?>) get("GameCanvas", "messageList")).toString().contains(text); } });
    }

    /** A parameter of the last request holding part, decoded as the stand-in decodes it. */
    static String param(String part, String name) {
        String url = lastRequest(part);
        assertTrue(part + " not sent", url != null);
        // Takes the query after the first '?' and splits it on '&'. It returns the first pair
        // whose key is exactly name, since the '=' is part of the match, with its value decoded
        // the way the server decodes it. For "x?r=40&pname=abc" and name pname the result is the
        // decoded "abc"; null when no pair matches.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return StandInHttp.text(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    static void waitRequest(final String part) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception { return lastRequest(part) != null; } });
    }

    // ---- nearby players ----

    @Test
    public void whisperToANearbyPlayer() throws Exception {
        map();
        nearby(5);
        // Whispering prefills the chat input with the target's name between dots.
        assertEquals("." + server.neighbor.name + ".", chatInput());
    }

    @Test
    public void viewANearbyPlayersCardPhotoAndBlog() throws Exception {
        map();
        nearby(7);
        // Card, photo and blog each send one request (r=40, r=67, r=50) naming the neighbor in
        // pname; only the card is awaited to state 48.
        waitRequest("r=40");
        assertEquals(server.neighbor.name, param("r=40", "pname"));
        waitState(48);
        map();
        nearby(8);
        waitRequest("r=67");
        assertEquals(server.neighbor.name, param("r=67", "pname"));
        map();
        nearby(9);
        waitRequest("r=50");
        assertEquals(server.neighbor.name, param("r=50", "pname"));
    }

    /** *8 (update) until the client's unit of the neighbor has this shop flag (0x40). */
    static void refresh(final int shop) throws Exception {
        Check seen = new Check() { public boolean ok() throws Exception {
            Object unit = call("Unit", "findById", server.neighbor.id);
            // The check is met once the client's unit for the neighbor exists, its 0x40 bit equals
            // shop (0 or 0x40), and the map screen 15 shows.
            return unit != null && ((Integer) get(unit, "flags") & 0x40) == shop && screen() == 15; } };
        map();
        for (int i = 0; i < 3 && !seen.ok(); i++) {
            // Counts r=13 requests before *8, then waits up to 3000 ms for a new one, so each
            // retry follows a real map reload rather than stacking key presses.
            final int maps = count("r=13");
            press(Canvas.KEY_STAR);
            press(Canvas.KEY_NUM8);
            for (long end = System.currentTimeMillis() + 3000; count("r=13") == maps && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
        }
        waitUntil(seen);
        map();
    }

    @Test
    public void viewANearbyPlayersShopAndNoShopIsRefused() throws Exception {
        map();
        // Clears the neighbor's shop flag on the server and refreshes so the client sees it.
        // Clearing the request log lets assertNull see only requests sent afterwards.
        server.neighbor.flags &= ~0x40;
        refresh(0);
        server.requests.clear();
        nearby(6);
        // Without a shop, the client refuses locally: the expected chat line appears and no r=23
        // shop request goes out.
        waitChat("\u5bf9\u65b9\u6ca1\u6709\u5f00\u5546\u5e97");
        assertNull(lastRequest("r=23"));
        map();
        server.neighbor.flags |= 0x40;
        try {
            refresh(0x40);
            nearby(6);
            waitRequest("r=23");
            // The shop request carries the neighbor's id as shopID.
            assertEquals(String.valueOf(server.neighbor.id), param("r=23", "shopID"));
            waitState(14);
        } finally {
            // Runs even when an assertion fails, so later tests see the neighbor without a shop on
            // both server and client.
            server.neighbor.flags &= ~0x40;
            refresh(0);
        }
    }

    @Test
    public void addANearbyPlayerAsFriend() throws Exception {
        map();
        // Empties the player's friend list on the server first, so only the add from row 10 can
        // make the wait succeed.
        SocialRequests.friendsOf(server, me()).clear();
        nearby(10);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return SocialRequests.friendsOf(server, me()).contains(server.neighbor.id); } });
    }

    // ---- friends and partner ----

    @Test
    public void chatWithAFriendThenRemoveIt() throws Exception {
        map();
        // Adds the neighbor as friend directly on the server. The friend list request r=9 then
        // carries stype 1 and shows the neighbor on row 1.
        SocialRequests.friendsOf(server, me()).add(server.neighbor.id);
        social(1);
        waitState(18);
        assertEquals("1", param("r=9", "stype"));
        assertTrue(((String[]) get(game(), "menuLabels"))[1].startsWith(server.neighbor.name));
        menuRow(1);
        waitState(19);
        menuRow(1);
        assertEquals("." + server.neighbor.name + ".", chatInput());
        map();
        social(1);
        waitState(18);
        menuRow(1);
        waitState(19);
        // Row 2 of the friend's menu removes the friend; the test waits until the server's list is
        // empty.
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception { return SocialRequests.friendsOf(server, me()).isEmpty(); } });
    }

    @Test
    public void chatWithThePartner() throws Exception {
        map();
        // partners maps the player's id to the neighbor's; the partner list is requested with
        // stype 2.
        server.partners.put(me(), server.neighbor.id);
        social(5);
        waitState(18);
        assertEquals("2", param("r=9", "stype"));
        menuRow(1);
        waitState(19);
        // The first row of the partner's menu must equal entry 6 of GameCanvas.labels.
        assertEquals(((String[]) get("GameCanvas", "labels"))[6], rows("itemLines")[0]);
        menuRow(1);
        assertEquals("." + server.neighbor.name + ".", chatInput());
    }

    // ---- online matchmaking ----

    /** *9: the form (age min to max, sex 女), the region list (row 0 全部, row n the n-th province), the matches. */
    static void match(String min, String max, int region) throws Exception {
        // State 91 is the matchmaking form. Fields 0 and 1 take the age bounds, and choice 0 of
        // item 0 picks the sex option.
        keys(true, Canvas.KEY_NUM9, 91);
        type(0, min);
        type(1, max);
        choose(0, 0, true);
        formCommand(OK);
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof javax.microedition.lcdui.List; } });
        ((javax.microedition.lcdui.List) shown()).setSelectedIndex(region, true);
        formCommand(OK);
        waitState(18);
    }

    static void match() throws Exception {
        // Ages 18 to 30 over all regions, a search that includes the neighbor.
        match("18", "30", 0);
    }

    /** 邻居小美 is 18, from 北京 (the first province). */
    @Test
    public void matchmakingFindsTheNeighborAndWhispers() throws Exception {
        map();
        match("18", "30", 1);
        // The search request is found by its stype=7 part. Region row 1 sends regionNames[0],
        // because row 0 of the list is the all-regions row and shifts the provinces by one.
        assertEquals("7", param("stype=7", "stype"));
        assertEquals("18", param("stype=7", "min"));
        assertEquals("30", param("stype=7", "max"));
        assertEquals("0", param("stype=7", "sex"));
        assertEquals(((String[]) get("GameCanvas", "regionNames"))[0], param("stype=7", "location"));
        assertTrue(((String[]) get(game(), "menuLabels"))[1].startsWith(server.neighbor.name));
        menuRow(1);
        waitState(19);
        menuRow(1);
        assertEquals("." + server.neighbor.name + ".", chatInput());
    }

    @Test
    public void matchmakingSendMailCardAndFriend() throws Exception {
        map();
        match();
        // Each search result opens a menu in state 19. Row 2 opens a mail form addressed to the
        // neighbor, row 3 requests the card (r=40) and row 6 adds a friend.
        menuRow(1);
        waitState(19);
        menuRow(2);
        assertEquals("\u90ae\u4ef6", form().getTitle());
        assertEquals(server.neighbor.name, ((TextField) form().get(0)).getString());
        map();
        match();
        menuRow(1);
        waitState(19);
        menuRow(3);
        waitRequest("r=40");
        assertEquals(server.neighbor.name, param("r=40", "pname"));
        map();
        SocialRequests.friendsOf(server, me()).clear();
        match();
        menuRow(1);
        waitState(19);
        menuRow(6);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return SocialRequests.friendsOf(server, me()).contains(server.neighbor.id); } });
    }

    @Test
    public void matchmakingLeavesOutOtherAgesAndRegions() throws Exception {
        map();
        match("30", "40", 0);
        // Ages 30 to 40, or region row 2, leave out the neighbor, so row 0 holds the empty-result
        // label.
        assertEquals("\u6ca1\u6709\u4eba", ((String[]) get(game(), "menuLabels"))[0]);
        map();
        match("18", "30", 2);
        assertEquals("\u6ca1\u6709\u4eba", ((String[]) get(game(), "menuLabels"))[0]);
    }

    // ---- teams ----

    @Test
    public void anotherPhoneComesWalksAndGoesThroughTheDoor() throws Exception {
        map();
        // The returned id is used with phone() to send requests as that second client.
        final int other = anotherPhone();
        // the next poll brings it onto the map (4 mode 2) and into the nearby list
        waitForUnit(other, true);
        keys(true, Canvas.KEY_NUM5, 3);
        String names = java.util.Arrays.toString((String[]) get(game(), "nearbyNames"));
        assertTrue(names, names.contains(server.roles.get(other).name));
        back();
        // A move sent as the other client; the wait below expects its gridX on this client to
        // become START_X + 1.
        phone(other, "r=12&d=00000000E1");
        waitUntil(new Check() { public boolean ok() throws Exception {
            return get(call("Unit", "findById", other), "gridX").equals((byte) (GameServer.START_X + 1)); } });
        // through the door to 小镇 (a warp record, 4: map 2 at (2, 3)): it goes off the map
        phone(other, "r=12&d=000000000400020203000000");
        waitForUnit(other, false);
        phone(other, "r=18");
    }

    @Test
    public void endingATeamOutsideOneIsRefused() throws Exception {
        map();
        // Waits until the player has no parent unit and both the player's and the neighbor's
        // leader are -1 on the server.
        noTeam();
        nearby(3);
        // Row 3 of the neighbor's menu ends a team; outside one, the client only shows a chat line
        // and the leader stays -1.
        waitChat("\u4f60\u4e0d\u5728\u961f\u4f0d\u5f53\u4e2d");
        assertEquals(-1, server.roles.get(me()).leader);
    }

    static void noTeam() throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            return get(player(), "parent") == null && server.roles.get(me()).leader == -1 && server.neighbor.leader == -1; } });
    }

    @Test
    public void joinATeamThenLeaveIt() throws Exception {
        map();
        noTeam();
        // Row 4 of the social menu is the team menu, which shows as state 61 outside a team. Row 1
        // there joins a team, and state 3 then picks the neighbor from the nearby list.
        social(4);
        waitState(61);
        menuRow(1);
        waitState(3);
        menuRow(1);
        waitChat("\u6b63\u5728\u52a0\u5165[" + server.neighbor.name + "]\u7684\u961f\u4f0d");
        // Joining gives the player a parent unit, and the server records the neighbor as leader.
        waitUntil(new Check() { public boolean ok() throws Exception { return (Boolean) call(player(), "hasParent"); } });
        assertEquals(server.neighbor.id, server.roles.get(me()).leader);
        // A team line sent as the neighbor reaches the client with her name inserted after the
        // channel tag.
        neighborSays(".\u961f.\u8ddf\u4e0a");
        waitChat(".\u961f." + server.neighbor.name + ": \u8ddf\u4e0a");
        social(4);
        // As a team member the team menu shows as state 65, and its row 1 leaves.
        waitState(65);
        menuRow(1);
        waitChat("\u6b63\u5728\u53d1\u51fa\u79bb\u961f\u901a\u77e5");
        noTeam();
    }

    @Test
    public void inviteIntoATeamThenEndIt() throws Exception {
        map();
        noTeam();
        social(4);
        waitState(61);
        menuRow(2);
        waitState(3);
        menuRow(1);
        waitChat("\u6b63\u5728\u9080\u8bf7[" + server.neighbor.name + "]\u52a0\u5165");
        // Inviting makes the player the team root, and the server records the player as the
        // neighbor's leader. The leader's team menu then shows as state 62, where row 2 ends the
        // team.
        waitUntil(new Check() { public boolean ok() throws Exception { return (Boolean) call(player(), "isRoot"); } });
        assertEquals(me(), server.neighbor.leader);
        social(4);
        waitState(62);
        menuRow(2);
        waitState(3);
        menuRow(1);
        waitChat("\u7ec8\u6b62\u7ec4\u961f");
        noTeam();
    }

    @Test
    public void aTeamReachesTheInvitedPhoneThatLeavesItFromItsOwnMenu() throws Exception {
        map();
        noTeam();
        final int other = anotherPhone();
        waitForUnit(other, true);
        // the other phone invites the player (32): the player's phone is told on its next poll
        phone(other, "r=12&d=0000000020" + String.format("%08X", me()) + "000000");
        waitUntil(new Check() { public boolean ok() throws Exception {
            return (Boolean) call(player(), "hasParent"); } });
        assertEquals(other, server.roles.get(me()).leader);
        social(4);
        waitState(65);
        menuRow(1);
        waitChat("\u6b63\u5728\u53d1\u51fa\u79bb\u961f\u901a\u77e5");
        noTeam();
        // Leaving clears the leader on both roles, the inviting phone's included.
        assertEquals(-1, server.roles.get(other).leader);
        phone(other, "r=18");
        waitForUnit(other, false);
    }

    // ---- mail ----

    @Test
    public void sendMailReachesTheMailbox() throws Exception {
        map();
        // Sending one mail must lower the client's money by exactly 1.
        final int money = (Integer) get("Unit", "money");
        letters(1);
        type(0, server.neighbor.name);
        type(1, "\u4f60\u597d");
        formCommand("\u53d1\u9001");
        // Waits for the newest mail in server.mails to be addressed to the neighbor before
        // checking its text.
        waitUntil(new Check() { public boolean ok() throws Exception { return !server.mails.isEmpty()
            && server.mails.get(server.mails.size() - 1).to == server.neighbor.id; } });
        assertEquals("\u4f60\u597d", server.mails.get(server.mails.size() - 1).text);
        waitChat("\u90ae\u4ef6\u5df2\u53d1\u9001");
        assertEquals(money - 1, get("Unit", "money"));
    }

    @Test
    public void sendMailWithoutMoneyIsRefused() throws Exception {
        map();
        server.requests.clear();
        int money = (Integer) get("Unit", "money");
        set("Unit", "money", 0);
        try {
            letters(1);
            type(0, server.neighbor.name);
            type(1, "x");
            formCommand("\u53d1\u9001");
            waitChat("\u53d1\u9001\u5931\u8d25");
            assertNull(lastRequest("r=28"));
        } finally {
            set("Unit", "money", money);
        }
    }

    /** Four mails to the player from the neighbor (ids in order), the first page received (*3 收邮件). */
    static int[] mailbox() throws Exception {
        // Clears every mail, then adds four from the neighbor with ascending ids taken from
        // server.nextMailId and times 12:00 to 12:03. State 67 is the mail list.
        server.mails.clear();
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            SocialRequests.Mail mail = new SocialRequests.Mail();
            mail.id = ids[i] = server.nextMailId++;
            mail.to = me();
            mail.from = server.neighbor.name;
            mail.time = "12-16 12:0" + i;
            mail.text = "mail " + i;
            server.mails.add(mail);
        }
        letters(3);
        waitState(67);
        return ids;
    }

    /** The open menu's rows (or its pages), each one's wrapped lines joined. */
    static String[] rows(String field) throws Exception {
        // Reads a String[][] field of the open ScrollMenu, holding one array of wrapped lines per
        // row. Each row's lines are joined with no separator, so a text split over lines can be
        // matched whole.
        String[][] lines = (String[][]) get(get("ScrollMenu", "currentInstance"), field);
        String[] rows = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = String.join("", lines[i]);
        }
        return rows;
    }

    static String[] mailRows() throws Exception {
        return rows("itemLines");
    }

    @Test
    public void mailboxListReadAndPages() throws Exception {
        map();
        int[] ids = mailbox();
        // Four mails give six rows on the list, and the third page entry holds mail 0. Row 5 then
        // sends op=4 with ids[2] and the list drops to four rows. Row 1 sends op=5 with ids[3],
        // and the list returns to six rows.
        assertEquals(6, mailRows().length);
        assertTrue(rows("pageLines")[2].contains("mail 0"));
        menuRow(5);
        waitRequest("op=4");
        assertEquals(String.valueOf(ids[2]), param("op=4", "mailID"));
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 67 && mailRows().length == 4; } });
        menuRow(1);
        waitRequest("op=5");
        assertEquals(String.valueOf(ids[3]), param("op=5", "mailID"));
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 67 && mailRows().length == 6; } });
        map();
        letters(2);
        waitState(67);
        assertEquals(6, mailRows().length);
    }

    @Test
    public void replyToAMail() throws Exception {
        map();
        mailbox();
        menuRow(2);
        waitState(68);
        menuRow(1);
        assertEquals("\u90ae\u4ef6", form().getTitle());
        assertEquals(server.neighbor.name, ((TextField) form().get(0)).getString());
    }

    @Test
    public void protectedMailIsNotDeletedUntilUnprotected() throws Exception {
        map();
        final int[] ids = mailbox();
        menuRow(2);
        waitState(68);
        menuRow(2);
        // Row 2 of a mail's menu (state 68) toggles protection: the row gains the protected prefix
        // and the server's kept flag is set.
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 67 && mailRows()[2].startsWith("[\u4fdd\u62a4]"); } });
        assertTrue(server.mails.get(0).kept);
        server.requests.clear();
        menuRow(2);
        waitState(68);
        menuRow(3);
        // Row 3 deletes, but a protected mail is refused with a chat line and no op=1 request.
        waitChat("\u4e0d\u80fd\u5220\u9664\u53d7\u4fdd\u62a4\u90ae\u4ef6");
        assertNull(lastRequest("op=1"));
        map();
        letters(3);
        waitState(67);
        menuRow(2);
        waitState(68);
        menuRow(2);
        // A second toggle clears kept, after which deleting sends op=1 with ids[0] and the
        // server's first mail changes.
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == 67 && !server.mails.get(0).kept; } });
        menuRow(2);
        waitState(68);
        menuRow(3);
        waitUntil(new Check() { public boolean ok() throws Exception { return server.mails.get(0).id != ids[0]; } });
        assertEquals(String.valueOf(ids[0]), param("op=1", "mailID"));
    }

    @Test
    public void deleteAllMailsOfThePage() throws Exception {
        map();
        int[] ids = mailbox();
        menuRow(2);
        waitState(68);
        menuRow(4);
        // Row 4 deletes the page's mails: only ids[3] is left on the server, and op=3 carries
        // ids[0] as minMailID.
        waitUntil(new Check() { public boolean ok() throws Exception { return server.mails.size() == 1; } });
        assertEquals(ids[3], server.mails.get(0).id);
        assertEquals(String.valueOf(ids[0]), param("op=3", "minMailID"));
    }
}
