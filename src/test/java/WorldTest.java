/*
 * Drives the world map screen with key presses and soft-key commands. It checks client fields read
 * by reflection against the server's role records, request log, done list and inboxes. onMap
 * returns the client to an idle map, entering the world only when needed and closing forms, menus
 * and script events. placeAt moves the player's role on the server and presses *8 so the client
 * reloads the map at that spot. Tests use fixed map features from WorldRequests and the neighbor,
 * share one session, and undo toggled settings by toggling them twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The world map (screen 15): welcome menu, walking, doors, scripts, exploring, chat, settings, emotes, help. */
public class WorldTest extends MidletHarness {
    static final int STAR = Canvas.KEY_STAR;
    static final int POUND = Canvas.KEY_POUND;

    /** On the world map with no menu or form open (entering the world once per JVM, past the welcome menu). */
    static void onMap() throws Exception {
        // Enters the world only when there is no server or the main loop is gone, so tests in one
        // JVM share a session.
        if (server == null || get("MainMidlet", "gameLoop") == null) {
            enterWorld();
        }
        waitFor(15);
        if (shown() != game()) {
            call(game(), "commandAction", get("GameCanvas", "backCommand"), shown());
        }
        // State 93 is the welcome menu, and its row 5 closes it (the first test checks this row
        // returns to state 0 with no menu).
        if (state() == 93) {
            menuRow(5);
        }
        for (int i = 0; i < 5 && get("ScrollMenu", "currentInstance") != null; i++) {
            // Up to five rounds. While a script event runs (eventIndex 0 or more), or on any round
            // after the first, key 5 advances it; otherwise the first round sends back.
            if ((Integer) get("ScriptEvent", "eventIndex") >= 0 || i > 0) {
                press(Canvas.KEY_NUM5);
            } else {
                call(game(), "commandAction", get("GameCanvas", "backCommand"), shown());
                Thread.sleep(200);
            }
        }
        try {
            waitUntil(() -> shown() == game() && get("ScrollMenu", "currentInstance") == null
                && (Integer) get("ScriptEvent", "eventIndex") < 0);
        } catch (AssertionError e) {
            // On timeout, rethrows with the state, menu text, event index and shown displayable,
            // so the failure tells what kept the map busy.
            throw new AssertionError("not idle: state " + state() + " menu " + menuText() + " event "
                + get("ScriptEvent", "eventIndex") + " shown " + shown());
        }
    }

    static GameServer.Role me() throws Exception {
        return server.roles.get((Integer) get("GameState", "saveKey"));
    }

    static Object player() throws Exception {
        return get("Unit", "player");
    }

    static int gridX() throws Exception {
        // gridX is a byte field, unboxed and widened to int.
        return (Byte) get(player(), "gridX");
    }

    static int gridY() throws Exception {
        return (Byte) get(player(), "gridY");
    }

    /** Puts the player at (x, y) facing dir on the stand-in, then refreshes (*8) so the map is entered there. */
    static void placeAt(int mapId, final int x, final int y, int dir) throws Exception {
        onMap();
        // A zero nextRefreshTime lets a refresh run at once. The wait for empty pending and saved
        // event lists keeps a scene from firing during the move.
        setField(game(), "nextRefreshTime", 0L);
        waitUntil(() -> ((Vector<?>) get("ScriptEvent", "pendingEvents")).isEmpty()
            && ((Vector<?>) get("ScriptEvent", "savedEvents")).isEmpty());
        GameServer.Role me = me();
        me.mapId = mapId;
        me.x = x;
        me.y = y;
        me.dir = dir;
        // The r=13 count taken before *8 proves a new map load happened, then the grid position
        // must match and stats must be loaded.
        final int before = count("r=13");
        press(STAR);
        press(Canvas.KEY_NUM8);
        waitUntil(() -> count("r=13") > before && screen() == 15 && gridX() == x && gridY() == y
            && (Boolean) get("Unit", "statsLoaded"));
    }

    static void setField(Object target, String name, Object value) throws Exception {
        // Walks from the runtime class up through its superclasses and sets the first declared
        // field with that name, private ones included. Throws NoSuchFieldException when no class
        // has it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    f.set(target, value);
                    return;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static String chatLines() throws Exception {
        // String.valueOf turns a null list into "null" rather than throwing, so contains checks
        // just fail.
        return String.valueOf(get("GameCanvas", "messageList"));
    }

    /** Opens the map menu (left soft key), then 系统 (row 7), then the given row of the system menu. */
    static void systemMenu(int row) throws Exception {
        left();
        // State 1 is the map menu, and row 7 opens the system menu, state 64.
        waitUntil(() -> state() == 1);
        menuRow(7);
        waitUntil(() -> state() == 64);
        menuRow(row);
    }

    static void waitForMenu(final String part) throws Exception {
        waitUntil(() -> menuText().contains(part));
    }

    @Test
    public void welcomeMenuRowsOpenTheirScreensAndVirtualWorldClosesIt() throws Exception {
        for (int row = 0; row < 6; row++) {
            onMap();
            // Setting active and re-entering at (10, 10) brings the welcome menu back for each
            // row. Row 0 opens the matchmaking form, then its list, which is cancelled. Row 1
            // sends an r=90 request, row 2 opens the chat room, row 3 reaches state 39, and row 4
            // opens the letters menu, closed with key 5.
            setField(game(), "active", true);
            placeAt(1, 10, 10, 2);
            waitUntil(() -> state() == 93);
            assertTrue(menuText().contains("\u865a\u62df\u4e16\u754c"));
            int forum = count("r=90");
            menuRow(row);
            switch (row) {
                case 0:
                    assertEquals("\u5728\u7ebf\u901f\u914d", form().getTitle());
                    formCommand(OK);
                    waitUntil(() -> shown() instanceof javax.microedition.lcdui.List);
                    call(game(), "commandAction", get("GameCanvas", "cancelCommand"), shown());
                    break;
                case 1: waitUntil(() -> count("r=90") > forum); break;
                case 2: assertEquals("\u804a\u5929\u5ba4", form().getTitle()); break;
                case 3: waitUntil(() -> state() == 39); break;
                case 4:
                    waitUntil(() -> state() == 69);
                    press(Canvas.KEY_NUM5);
                    break;
                default:
                    waitUntil(() -> state() == 0);
                    assertNull(get("ScrollMenu", "currentInstance"));
            }
        }
    }

    @Test
    public void walkingSendsTheStepsAndTheStandInMovesThePlayerButNotIntoARock() throws Exception {
        placeAt(1, 10, 10, 1);
        press(Canvas.KEY_NUM6);
        // One step right takes gridX from 10 to 11 and pixelX to 11 * 24 = 264; the server's role
        // follows with x 11 and dir 1.
        waitUntil(() -> gridX() == 11 && (Integer) get(player(), "pixelX") == 11 * 24);
        waitUntil(() -> me().x == 11 && me().dir == 1);
        assertTrue(lastRequest("r=12").contains("&d="));

        // One tile right of the rock, key 4 turns the player to facing 3 and the server's dir to
        // 3, but neither the client's nor the server's x changes.
        placeAt(1, WorldRequests.ROCK[0] + 1, WorldRequests.ROCK[1], 2);
        press(Canvas.KEY_NUM4);
        assertEquals(3, (byte) (Byte) get(player(), "facingDir"));
        waitUntil(() -> me().dir == 3);
        assertEquals(WorldRequests.ROCK[0] + 1, gridX());
        assertEquals(WorldRequests.ROCK[0] + 1, me().x);
    }

    @Test
    public void steppingOnTheDoorTakesThePlayerToTheTown() throws Exception {
        // One tile left of the door, key 6 steps onto it. That triggers a new r=13 load carrying
        // d= and lands at TOWN_X, TOWN_Y on map TOWN.
        placeAt(1, WorldRequests.DOOR[0] - 1, WorldRequests.DOOR[1], 1);
        final int before = count("r=13");
        press(Canvas.KEY_NUM6);
        waitUntil(() -> ((Number) get("MapView", "mapId")).intValue() == WorldRequests.TOWN && screen() == 15);
        assertTrue(count("r=13") > before);
        assertTrue(lastRequest("r=13").contains("&d="));
        assertEquals(WorldRequests.TOWN_X, gridX());
        assertEquals(WorldRequests.TOWN_Y, gridY());
        assertEquals(WorldRequests.TOWN, me().mapId);
    }

    @Test
    public void talkingToTheNpcRunsItsSceneReportsItAndReadsItFromTheCacheNextTime() throws Exception {
        // Below the NPC, facing 0. Key 5 fetches its scene by r=16 with e=1, shown in state 8.
        // Finishing the scene reports completion with r=20, and the server adds the done entry
        // "id:28:1:1".
        placeAt(1, WorldRequests.NPC[0], WorldRequests.NPC[1] + 1, 0);
        final int scenes = count("r=16");
        press(Canvas.KEY_NUM5);
        waitForMenu("\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751");
        assertTrue(lastRequest("r=16").contains("&e=1"));
        assertEquals(8, state());
        press(Canvas.KEY_NUM5);
        waitForMenu("\u5c0f\u9547");
        assertEquals(1, (byte) (Byte) get(player(), "facingDir"));
        press(Canvas.KEY_NUM5);
        final String done = me().id + ":28:1:1";
        waitUntil(() -> server.done.contains(done) && chatLines().contains("\u4efb\u52a1\u5b8c\u6210"));
        assertTrue(lastRequest("r=20").contains("&e=1"));

        // Key 2 turns the player toward the NPC again. The r=16 count rises by only one over the
        // whole test, so the second talk reads the scene from the cache.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        waitForMenu("\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751");
        assertEquals(scenes + 1, count("r=16"));
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
    }

    @Test
    public void steppingOnTheTrapRunsItsScene() throws Exception {
        // Above the trap, key 8 steps on it. Its scene is fetched with e=2, and closing it adds
        // "id:28:2:1" to done.
        placeAt(1, WorldRequests.TRAP[0], WorldRequests.TRAP[1] - 1, 2);
        press(Canvas.KEY_NUM8);
        waitForMenu("\u673a\u5173");
        assertTrue(lastRequest("r=16").contains("&e=2"));
        press(Canvas.KEY_NUM5);
        final String done = me().id + ":28:2:1";
        waitUntil(() -> server.done.contains(done));
    }

    @Test
    public void exploringTheBerryBushShowsWhatWasFound() throws Exception {
        // Facing the bush, key 5 opens the explore menu in state 21. Confirming reports r=20 with
        // d=0F, and done gains "id:15:11:" plus BERRY_AMOUNT.
        placeAt(1, WorldRequests.BERRIES[0], WorldRequests.BERRIES[1] + 1, 0);
        press(Canvas.KEY_NUM5);
        waitForMenu("\u63a2\u7d22\u91ce\u679c");
        assertEquals(21, state());
        press(Canvas.KEY_NUM5);
        waitForMenu("\u83b7\u5f97\u91ce\u679cx" + WorldRequests.BERRY_AMOUNT);
        assertTrue(lastRequest("r=20").contains("&d=0F"));
        assertTrue(server.done.contains(me().id + ":15:11:" + WorldRequests.BERRY_AMOUNT));
    }

    @Test
    public void chatRoomAndWorldChatAreRelayedAndAnEmptyTextSendsNothing() throws Exception {
        onMap();
        final String name = me().name;
        // Pound twice opens the chat room form. A sent line shows in chat with the player's name
        // and in the form's item 1.
        press(POUND);
        press(POUND);
        assertEquals("\u804a\u5929\u5ba4", form().getTitle());
        type(0, "\u5927\u5bb6\u597d");
        formCommand(OK);
        waitUntil(() -> chatLines().contains(name + ": \u5927\u5bb6\u597d"));
        assertTrue(((StringItem) form().get(1)).getText().contains("\u5927\u5bb6\u597d"));

        final int sent = count("msg=");
        final int polls = count("r=12");
        // An all-space text sends nothing: after a later r=12 poll the msg= count is still the
        // same.
        type(0, "  ");
        formCommand(OK);
        waitUntil(() -> count("r=12") > polls);
        assertEquals(sent, count("msg="));

        formCommand("\u8fd4\u56de");
        press(POUND);
        // Pound then 1, 2 or 3 opens the chat form with that channel's tag prefilled in field 0.
        press(Canvas.KEY_NUM1);
        assertEquals(".\u5168.", ((TextField) form().get(0)).getString());
        // her world line reaches the player with its own
        neighborSays(".\u5168.\u6709\u4eba\u5417");
        type(0, ".\u5168.\u4f60\u597d");
        formCommand(OK);
        waitUntil(() -> chatLines().contains(".\u5168." + name + ": \u4f60\u597d"));
        assertTrue(chatLines().contains(".\u5168." + server.neighbor.name + ": \u6709\u4eba\u5417"));
        formCommand("\u8fd4\u56de");
        press(POUND);
        press(Canvas.KEY_NUM2);
        assertEquals(".\u961f.", ((TextField) form().get(0)).getString());
        formCommand("\u8fd4\u56de");
        press(POUND);
        press(Canvas.KEY_NUM3);
        assertEquals(".\u4f1a.", ((TextField) form().get(0)).getString());
        formCommand("\u8fd4\u56de");
    }

    @Test
    public void privateChatGoesToTheRecentPartner() throws Exception {
        onMap();
        String partner = server.neighbor.name;
        // With no recent private partner, pound 0 only prints a chat line and stays on the map.
        assertTrue(((Vector<?>) get("GameCanvas", "recentNames")).isEmpty());
        press(POUND);
        press(Canvas.KEY_NUM0);
        waitUntil(() -> chatLines().contains("\u6ca1\u6709\u6700\u8fd1\u5bc6\u804a\u73a9\u5bb6"));
        assertTrue(shown() == game());
        // Puts a private line into the player's server inbox and zeroes nextRefreshTime so the
        // next poll delivers it at once. After that, pound 0 prefills the partner's name, and the
        // reply lands in the neighbor's inbox under the player's name.
        WorldRequests.inbox(server, me().id).add(new String[] {".\u5bc6." + partner, "\u5728\u5417"});
        setField(game(), "nextRefreshTime", 0L);
        waitUntil(() -> chatLines().contains(".\u5bc6." + partner + ": \u5728\u5417"));
        press(POUND);
        press(Canvas.KEY_NUM0);
        assertEquals("." + partner + ".", ((TextField) form().get(0)).getString());
        type(0, "." + partner + ".\u5728\u7684");
        formCommand(OK);
        final String from = ".\u5bc6." + me().name;
        waitUntil(() -> server.inbox.get(server.neighbor.id) != null
            && server.inbox.get(server.neighbor.id).stream().anyMatch(m -> m[0].equals(from) && m[1].equals("\u5728\u7684")));
        formCommand("\u8fd4\u56de");
        waitUntil(() -> shown() == game());
        press(POUND);
        press(Canvas.KEY_NUM4);
        // Pound 4 opens the recent partners list, state 58.
        waitUntil(() -> state() == 58);
        assertTrue(menuText().contains(partner));
        press(Canvas.KEY_NUM5);
    }

    /** 系统 → 聊天设定: toggles 滚动聊天 (row 4) and 世界聊天 (row 5), then confirms on row 0. */
    static void toggleScrollingAndWorldChat() throws Exception {
        systemMenu(1);
        // State 16 is the chat settings menu. Five presses of key 2 after the toggles take the
        // cursor back to row 0 before key 5 confirms.
        waitUntil(() -> state() == 16);
        menuRow(4);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_NUM2);
        }
        press(Canvas.KEY_NUM5);
        waitUntil(() -> state() == 0);
    }

    @Test
    public void chatSettingsAreSentKeptOverARefreshAndMuteTheWorldChat() throws Exception {
        onMap();
        systemMenu(1);
        waitUntil(() -> state() == 16);
        assertTrue(menuText().contains("\u6eda\u52a8\u804a\u5929:\u5f00") && menuText().contains("\u4e16\u754c\u804a\u5929:\u5f00"));
        call(game(), "commandAction", get("GameCanvas", "cancelCommand"), shown());
        waitUntil(() -> state() == 0);
        toggleScrollingAndWorldChat();
        // Both settings off set the two bits 0x1800 in the player's flags. A later r=12 poll
        // carries "0F07", and the bits survive placeAt's reload.
        assertEquals(0x1800, (Integer) get(player(), "flags") & 0x1800);
        waitUntil(() -> lastRequest("r=12") != null && lastRequest("r=12").contains("0F07"));
        placeAt(1, 10, 10, 2);
        assertEquals(0x1800, (Integer) get(player(), "flags") & 0x1800);
        // world lines, then local ones, of the player and of 邻居小美 on the same map: only the local lines come
        final String name = me().name;
        final String her = server.neighbor.name;
        neighborSays(".\u5168.\u542c\u5f97\u5230\u5417");
        neighborSays("\u6211\u5728\u8fd9");
        press(POUND);
        press(Canvas.KEY_NUM1);
        type(0, ".\u5168.\u6709\u4eba\u5417");
        formCommand(OK);
        type(0, "\u5728");
        formCommand(OK);
        waitUntil(() -> chatLines().contains(name + ": \u5728") && chatLines().contains(her + ": \u6211\u5728\u8fd9"));
        // With world chat muted, both local lines arrive but neither world line does, not even the
        // player's own.
        assertFalse(chatLines().contains(".\u5168." + name + ": \u6709\u4eba\u5417"));
        assertFalse(chatLines().contains(".\u5168." + her + ": \u542c\u5f97\u5230\u5417"));
        formCommand("\u8fd4\u56de");
        // Toggling again clears both bits, so later tests start with the chat settings as they
        // were.
        toggleScrollingAndWorldChat();
        assertEquals(0, (Integer) get(player(), "flags") & 0x1800);
    }

    @Test
    public void anEmoteIsSentAndDrawnOverThePlayer() throws Exception {
        onMap();
        press(STAR);
        press(Canvas.KEY_NUM6);
        // *6 opens the emote menu; row 3 sets the player's emote to 2, and a later poll carries
        // "C2".
        waitForMenu("\u60ca\u53f9");
        menuRow(3);
        assertEquals(2, (byte) (Byte) get(player(), "emote"));
        waitUntil(() -> lastRequest("r=12").contains("C2"));
    }

    @Test
    public void showNamesTogglesAndRefreshReentersTheMap() throws Exception {
        onMap();
        // Star twice toggles showLabels, and a second pair restores it. *8 then sends both r=13
        // and r=27 and shows a chat line.
        boolean shown = (Boolean) get("MapView", "showLabels");
        press(STAR);
        press(STAR);
        assertEquals(!shown, get("MapView", "showLabels"));
        press(STAR);
        press(STAR);
        assertEquals(shown, get("MapView", "showLabels"));

        final int maps = count("r=13");
        final int stats = count("r=27");
        press(STAR);
        press(Canvas.KEY_NUM8);
        waitUntil(() -> count("r=13") > maps && count("r=27") > stats && screen() == 15);
        assertTrue(chatLines().contains("\u8d44\u6599\u66f4\u65b0\u4e2d"));
    }

    /** A mail to oneself (*3 发邮件), then the status poll, brought forward, tells of one unread mail. */
    @Test
    public void theStatusPollShowsTheUnreadMailsAsAHint() throws Exception {
        onMap();
        press(STAR);
        press(Canvas.KEY_NUM3);
        waitUntil(() -> state() == 69);
        menuRow(1);
        type(0, me().name);
        type(1, "\u5907\u5fd8");
        formCommand("\u53d1\u9001");
        waitUntil(() -> chatLines().contains("\u90ae\u4ef6\u5df2\u53d1\u9001"));
        // Zeroing lastLoadTime brings the status poll forward, and it reports the one unread mail
        // as a hint line.
        setField(game(), "lastLoadTime", 0L);
        waitUntil(() -> chatLines().contains("[\u63d0\u793a] \u672a\u8bfb\u90ae\u4ef61\u5c01"));
    }

    @Test
    public void gameHelpShowsTheHelpText() throws Exception {
        onMap();
        systemMenu(4);
        Form help = form();
        assertEquals("\u6e38\u620f\u8bf4\u660e", help.getTitle());
        // The help form's first item must hold the whole helpText, which must not be empty.
        String helpText = (String) get("GameCanvas", "helpText");
        assertTrue(helpText.length() > 0);
        assertEquals(helpText, ((StringItem) help.get(0)).getText());
        formCommand("\u8fd4\u56de");
        waitUntil(() -> shown() == game());
    }
}
