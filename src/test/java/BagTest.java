/*
 * Drives the client through the character, bag, stall, storage, crafting and gathering dialogs
 * with simulated key presses and commands. After each step it checks both the client's fields,
 * read by reflection, and the server's per-role pack records in BagRequests. Each test begins with
 * map(), which enters the world only on its first call (static entered flag) and otherwise backs
 * out of any open form or menu to the bare map in state 0. Replies arrive asynchronously, so every
 * check polls through waitUntil. waitState(0) also waits for pendingAction to clear, because keys
 * pressed before that would be dropped. Requests are counted by their r= parameter, and menus are
 * read through the rows()/pages() text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Own character, name cards and photos, the bag, giving, stalls, storage, crafting, gathering (issue 5). */
public class BagTest extends MidletHarness {

    /** 人物 → 名片 (r=40 of one's own name) → 修改个人资料 → region list → form → r=39; 相片 (r=67); 游戏信息 (r=85). */
    @Test
    public void ownNameCardEditProfilePhotoAndGameInfo() throws Exception {
        // Starts from the bare map so that person(1) opens the character menu from a known state.
        map();
        person(1);
        waitState(48);
        // The card request carries the player's own name hex-encoded in pname, which is what makes
        // this the own card and gives it the edit row.
        assertTrue(lastRequest("r=40").contains("pname=" + hex(me().name)));
        assertTrue(pages().contains(me().name));
        // Row 1 of the own card leads to a List, not a menu state, so the wait checks the shown
        // Displayable instead of the dialog state.
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof javax.microedition.lcdui.List; } });
        cmd("okCommand");
        // Field 0 takes the age and field 2 the contact, as the server-side asserts below confirm:
        // 21 arrives as an int age and "qq 123" as the contact text.
        type(0, "21");
        type(2, "qq 123");
        cmd("okCommand");
        // The confirmation chat line only follows the r=39 reply, so the request is awaited first.
        waitUntil(new Check() { public boolean ok() throws Exception { return lastRequest("r=39") != null; } });
        waitChat("\u4e2a\u4eba\u8d44\u6599\u5df2\u4fee\u6539");
        assertEquals(21, BagRequests.pack(server, me()).age);
        assertEquals("qq 123", BagRequests.pack(server, me()).contact);

        map();
        person(3);
        waitState(55);
        assertTrue(lastRequest("r=67").contains("pname=" + hex(me().name)));
        // The photo reply must have set the board's infoImage and the canvas's defaultName to the
        // player's name.
        assertNotNull(get(get(game(), "board"), "infoImage"));
        assertEquals(me().name, get("GameCanvas", "defaultName"));
        // Key 5 closes the photo view and returns to state 0, so the next person() call starts
        // from the map.
        press(Canvas.KEY_NUM5);
        waitState(0);

        person(4);
        waitState(92);
        // Both checks must hold: the game-info list has to show the two game entries named in the
        // doc comment.
        assertTrue(rows().contains("\u95ea\u907f\u7403") && rows().contains("\u9ed1\u767d\u68cb"));
    }

    /** 闪避球属性分配: ++体质 twice, ++灵巧 once, a fourth is refused (属性点用完); 确定 sends event 30 (r=20). */
    @Test
    public void attributePointsAreSpentAndRefusedPastTheFreeOnes() throws Exception {
        map();
        final GameServer.Role me = me();
        person(5);
        waitState(9);
        // Three free points are on offer before any are spent, and the trace below spends all of
        // them.
        assertTrue(pages().contains("\u5269\u4f59\u5c5e\u6027\u70b9:3"));
        // menuRow(1) already spends one point on the first row. Key 5 spends a second there, key 8
        // moves down one row, 5 spends the last point on the next row, and the final 5 is refused.
        // That gives 5+2=7 and 5+1=6.
        menuRow(1);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertTrue(pages().contains("\u5c5e\u6027\u70b9\u7528\u5b8c"));
        assertTrue(rows().contains("++\u4f53\u8d28:7") && rows().contains("++\u7075\u5de7:6"));
        // Key 8 moves to the confirm row and 5 sends the allocation; until then the server still
        // holds the old points.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        // The server counts the points down to 0 only once the allocation request has been
        // handled.
        waitUntil(new Check() { public boolean ok() throws Exception { return BagRequests.pack(server, me).points == 0; } });
        assertEquals(7, BagRequests.pack(server, me).constitution);
        assertEquals(6, BagRequests.pack(server, me).agility);
        // The client reloads its stats after the confirm. The short constitution is compared only
        // after statsLoaded turns true, so the old value is never read.
        waitUntil(new Check() { public boolean ok() throws Exception { return (Boolean) get("Unit", "statsLoaded"); } });
        assertEquals((short) 7, get("Unit", "constitution"));
    }

    /** 人物 → 服装 → 脱下 the worn trousers; bag → 服装 → 穿上 the shirt; 预览 with and without a picture (r=63). */
    @Test
    public void clothesTakeOffWearAndPreview() throws Exception {
        map();
        final GameServer.Role me = me();
        person(2);
        waitState(27);
        // Picks the worn trousers from the clothes list, then the take-off row in the item menu
        // that follows.
        pick("\u65e7\u88e4\u5b50");
        waitState(28);
        pick("\u8131\u4e0b");
        // The server-side worn list and the client's bag table update separately, so each gets its
        // own wait.
        waitUntil(new Check() { public boolean ok() throws Exception { return BagRequests.pack(server, me).worn.isEmpty(); } });
        waitUntil(new Check() { public boolean ok() throws Exception { return bag().contains("\u65e7\u88e4\u5b50"); } });

        // Category row 4 is clothes. Each row shows the item name followed by its kind in
        // brackets.
        bagCategory(4);
        assertTrue(rows().contains("\u7ea2\u886c\u886b (\u670d\u88c5)") && rows().contains("\u84dd\u5e3d\u5b50 (\u5934\u9970)"));
        pick("\u7ea2\u886c\u886b");
        waitState(7);
        pick("\u7a7f\u4e0a");
        waitUntil(new Check() { public boolean ok() throws Exception { return worn().contains("\u7ea2\u886c\u886b"); } });
        // Wearing moves the shirt out of the client's bagItems table and into wornItems.
        assertTrue(!bag().contains("\u7ea2\u886c\u886b"));

        map();
        person(2);
        pick("\u7ea2\u886c\u886b");
        pick("\u9884\u89c8");
        waitState(51);
        // The preview request names the shirt by item id 11001. Its reply shows the picture in
        // speechIcon and sets notifyText to the item name.
        assertTrue(lastRequest("r=63").contains("it=11001"));
        assertNotNull(get(get(game(), "board"), "speechIcon"));
        assertEquals("\u7ea2\u886c\u886b", get("GameCanvas", "notifyText"));
        // Key 5 leaves the preview and returns to state 0 before the bag is opened again.
        press(Canvas.KEY_NUM5);
        waitState(0);

        // The hat has no picture: the r=63 request still goes out with id 16001, but only the
        // refusal chat line follows.
        bagCategory(4);
        pick("\u84dd\u5e3d\u5b50");
        pick("\u9884\u89c8");
        waitChat("\u4e0d\u80fd\u9884\u89c8");
        assertTrue(lastRequest("r=63").contains("it=16001"));
    }

    /** Bag → 用品 → 面包 (25): 使用, 丢掉1个, 丢10个, 丢全部; the bag and the server follow each step. */
    @Test
    public void bagUseAndDropOneTenAll() throws Exception {
        map();
        final GameServer.Role me = me();
        // left[i] is the bread count on the server after action[i]. Starting from 25: use gives
        // 24, drop one 23, drop ten 13, drop all 0.
        int[] left = {24, 23, 13, 0};
        String[] action = {"\u4f7f\u7528", "\u4e22\u63891\u4e2a", "\u4e2210\u4e2a", "\u4e22\u5168\u90e8"};
        for (int i = 0; i < 4; i++) {
            // Final copy of the expected count, for use inside the anonymous Check.
            final int n = left[i];
            bagCategory(2);
            pick("\u9762\u5305");
            waitState(7);
            pick(action[i]);
            // Item 3001 is the bread; the loop waits until the server stack matches before it
            // reopens the bag.
            waitUntil(new Check() { public boolean ok() throws Exception { return count(me, 3001) == n; } });
            waitState(0);
            bagCategory(2);
            // The bread row stays only while some is left, and its amount appears among the menu's
            // itemValues (for example 13 after dropping ten).
            assertEquals(n > 0, rows().contains("\u9762\u5305"));
            if (n > 0) {
                assertTrue(amounts().contains(n));
            }
            // Returns to the map so the next round reopens the bag category from state 0.
            map();
        }
    }

    /** 社交 → 查找名片 / 查找照片 by name (r=40, r=67); an empty name sends nothing; an unknown one shows the refusal. */
    @Test
    public void lookUpAnotherPlayersCardAndPhoto() throws Exception {
        map();
        String name = server.neighbor.name;
        social(6);
        // Baseline count of r=40 requests, so the blank-name attempt can be shown to add none.
        int sent = count("r=40");
        // A name of a single space is treated as empty: the form stays shown and no card request
        // goes out.
        type(0, " ");
        cmd("okCommand");
        assertTrue(shown() instanceof javax.microedition.lcdui.Form);
        assertEquals(sent, count("r=40"));
        type(0, name);
        cmd("okCommand");
        waitState(48);
        assertTrue(pages().contains(name));
        // Another player's card lacks the edit-profile row that the own card offers.
        assertTrue(!rows().contains("\u4fee\u6539\u4e2a\u4eba\u8d44\u6599"));

        map();
        social(6);
        // A name with no matching player brings a refusal chat line instead of a card page.
        type(0, "\u65e0\u540d\u6c0f");
        cmd("okCommand");
        waitChat("\u67e5\u65e0\u6b64\u4eba");

        map();
        social(7);
        type(0, name);
        cmd("okCommand");
        waitState(55);
        // The photo page names the looked-up player, and the request carries that name
        // hex-encoded.
        assertEquals(name, get("GameCanvas", "defaultName"));
        assertTrue(lastRequest("r=67").contains("pname=" + hex(name)));
        press(Canvas.KEY_NUM5);
        waitState(0);

        social(7);
        type(0, "\u65e0\u540d\u6c0f");
        cmd("okCommand");
        waitChat("\u67e5\u65e0\u6b64\u4eba\u7684\u7167\u7247");
    }

    /** *5 附近玩家 → the neighbour → 给予物品 → 木材 → 3 with the picker → r=64 moves them to the neighbour. */
    @Test
    public void giveItemsToANearbyPlayer() throws Exception {
        map();
        final GameServer.Role me = me();
        final GameServer.Role to = server.neighbor;
        // Snapshots of both players' wood (item 17600) before the gift, to compare against
        // afterwards.
        final int mine = count(me, 17600);
        final int theirs = count(to, 17600);
        nearby(to.name);
        pick("\u7ed9\u4e88\u7269\u54c1");
        waitState(49);
        pick("\u6728\u6750");
        waitState(50);
        // Three presses of 6 raise the picker. The amount actually sent is read from pickedAmount
        // rather than assumed to be 3.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        final int n = (Integer) get(game(), "pickedAmount");
        press(Canvas.KEY_NUM5);
        // The neighbour's count must rise by exactly the picked amount, and the giver's must fall
        // by the same.
        waitUntil(new Check() { public boolean ok() throws Exception { return count(to, 17600) == theirs + n; } });
        assertTrue(n > 0);
        assertEquals(mine - n, count(me, 17600));
        // For a gift, shopID carries the recipient's role id.
        assertTrue(lastRequest("r=64").contains("shopID=" + to.id));
        waitChat("\u7ed9\u4e86" + to.name);
    }

    /** Bag → 开设商店 → 木材 → 销售 form (a count past the stack is refused) → 确定 (r=22); 选单 → 关闭商店 (r=24). */
    @Test
    public void openAndCloseOwnStall() throws Exception {
        map();
        final GameServer.Role me = me();
        // Key 3 opens the bag menu; its row 1 starts opening a stall.
        press(Canvas.KEY_NUM3);
        waitState(20);
        menuRow(1);
        waitState(12);
        pick("\u6728\u6750");
        // Keeps the sale form so it can be recognised again once the alert is dismissed.
        final javax.microedition.lcdui.Form sale = form();
        // Field 0 is the price (7) and field 1 the count. 99 is more than the wood stack holds, so
        // the form is refused with an alert.
        type(0, "7");
        type(1, "99");
        cmd("okCommand");
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof javax.microedition.lcdui.Alert; } });
        assertEquals("\u8f93\u5165\u9519\u8bef", ((javax.microedition.lcdui.Alert) shown()).getString());
        // Clearing the alert returns the display to the same sale Form instance, which is checked
        // by identity.
        call(get("MainMidlet", "display"), "clearAlert");
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() == sale; } });
        type(1, "2");
        type(2, "\u4fbf\u5b9c\u5356");
        cmd("okCommand");
        // The stall list shows the wood as a sell row once the form is accepted.
        waitUntil(new Check() { public boolean ok() throws Exception { return rows().contains("[\u5356]\u6728\u6750"); } });
        // Key 2 moves the highlight up until row 0 is selected; then 5 confirms the stall.
        while ((Integer) get(menu(), "selectedIndex") > 0) {
            press(Canvas.KEY_NUM2);
        }
        press(Canvas.KEY_NUM5);
        // Bit 0x40 of the role's flags marks an open stall. It is checked on the server role here
        // and on the client's unit below.
        waitUntil(new Check() { public boolean ok() throws Exception { return (me.flags & 0x40) != 0; } });
        // The server stack records both the count put up for sale (2) and the price (7) from the
        // form.
        BagRequests.Stack wood = stack(me, 17600);
        assertEquals(2, wood.forSale);
        assertEquals(7, wood.price);
        assertTrue(lastRequest("r=22").contains("shopID=" + me.id));
        assertTrue((flags(me.name) & 0x40) != 0);

        waitState(0);
        // The soft-left menu in state 13 offers closing the stall, which sends r=24 and clears bit
        // 0x40 on both sides.
        left();
        waitState(13);
        pick("\u5173\u95ed\u5546\u5e97");
        waitUntil(new Check() { public boolean ok() throws Exception { return (flags(me.name) & 0x40) == 0; } });
        assertNotNull(lastRequest("r=24"));
        assertEquals(0, me.flags & 0x40);
    }

    /** The neighbour's stall (查看商店, r=23): 买10个 (r=22); a dear one is refused (星币不足). */
    @Test
    public void buyFromAnotherPlayersStall() throws Exception {
        map();
        final GameServer.Role me = me();
        GameServer.Role seller = server.neighbor;
        BagRequests.Pack goods = BagRequests.pack(server, seller);
        // Gives the seller two stacks for sale: 30 of item 3050 at 2 each and one of item 3051 at
        // 5000.
        BagRequests.add(server, goods.bag, 3050, 30, 2, "\u9762\u5177", "", false).forSale = 30;
        BagRequests.add(server, goods.bag, 3051, 1, 5000, "\u91d1\u51a0", "", false).forSale = 1;
        // The stall bit and the money are set on the server only. The *8 refresh that follows
        // makes the client reload until it sees the neighbour's stall bit.
        seller.flags |= 0x40;
        me.money = 100;
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM8);
        waitUntil(new Check() { public boolean ok() throws Exception { return (flags(server.neighbor.name) & 0x40) != 0; } });
        map();
        shop(seller.name);
        pick("\u9762\u5177");
        waitState(15);
        pick("\u4e7010\u4e2a");
        waitUntil(new Check() { public boolean ok() throws Exception { return count(me, 3050) == 10; } });
        assertTrue(lastRequest("r=22").contains("shopID=" + seller.id));
        waitState(0);
        // 10 bought at 2 each: 100 - 20 = 80, first on the server, then in the client's
        // Unit.money.
        assertEquals(80, me.money);
        waitUntil(new Check() { public boolean ok() throws Exception { return (Integer) get("Unit", "money") == 80; } });

        shop(seller.name);
        pick("\u91d1\u51a0");
        // Baseline r=22 count. The 5000 item costs more than the remaining 80, so the client must
        // refuse it without sending a purchase.
        int sent = count("r=22");
        pick("\u4e701\u4e2a");
        waitUntil(new Check() { public boolean ok() throws Exception { return get("GameCanvas", "activeMenu") != null; } });
        // The refusal is shown as a page of the canvas's activeMenu, so its pageLines are
        // searched.
        assertTrue(java.util.Arrays.deepToString((Object[]) get(get("GameCanvas", "activeMenu"), "pageLines")).contains("\u661f\u5e01\u4e0d\u8db3"));
        press(Canvas.KEY_NUM5);
        assertEquals(sent, count("r=22"));
        // Clears the stall bit so that later tests see no open stall on the neighbour.
        seller.flags &= ~0x40;
    }

    /** To the storage keeper, 5 (script event 34): 寄存 2 wood, 提取 1 stone (r=41, r=20); south at the workbench (35): craft 2 chairs (r=42-44). */
    @Test
    public void storageAndCrafting() throws Exception {
        map();
        final GameServer.Role me = me();
        final BagRequests.Pack pack = BagRequests.pack(server, me);
        final int wood = count(me, 17600);
        // Stands one cell south of the keeper; key 2 faces north and 5 talks to the keeper.
        walkTo(WorldRequests.KEEPER[0], WorldRequests.KEEPER[1] + 1);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        waitState(29);
        pick("\u5bc4\u5b58\u7269\u54c1");
        waitState(30);
        pick("\u6728\u6750");
        waitState(31);
        // Two presses of 6 set the amount to 2, and 5 deposits it.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitUntil(new Check() { public boolean ok() throws Exception { return count(me, 17600) == wood - 2; } });
        // Storage entries are listed as name x amount, so the deposit shows as the wood with x2.
        assertTrue(names(pack.storage).contains("\u6728\u6750x2"));

        waitState(0);
        // The player still faces the keeper, so 5 opens the storage dialog again without walking.
        press(Canvas.KEY_NUM5);
        waitState(29);
        pick("\u63d0\u53d6\u7269\u54c1");
        waitState(32);
        assertNotNull(lastRequest("r=41"));
        pick("\u77f3\u5934");
        waitState(33);
        // One press of 6 takes a single stone. Storage going to x3 means it held 4 before.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitUntil(new Check() { public boolean ok() throws Exception { return count(me, 17601) == 1; } });
        assertTrue(names(pack.storage).contains("\u77f3\u5934x3"));

        waitState(0);
        // Key 8 turns to face the workbench to the south, and 5 uses it.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        waitState(22);
        menuRow(1);
        waitState(23);
        pick("\u6728\u5de5");
        waitState(24);
        pick("\u6728\u6905");
        waitState(25);
        // Row 2 crafts two chairs. Wood falls by 4 beyond the 2 deposited, as the next assert
        // checks.
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception { return count(me, 17701) == 2; } });
        assertEquals(wood - 2 - 4, count(me, 17600));
        // The craft request carries the profession, recipe choice and amount as
        // prof=1&select=1&amount=2.
        assertTrue(lastRequest("r=44").contains("prof=1&select=1&amount=2"));
        waitState(21);
        assertTrue(pages().contains("\u5408\u6210\u4e862\u4e2a\u6728\u6905"));
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM8);
    }

    /** Using item 3019 turns gathering on (r=92 flag=0 every 5 s, menu 继续采集…停止采集) until 停止采集 (flag=11), also one chosen just before a round is due. */
    @Test
    public void gatheringUntilStopped() throws Exception {
        map();
        // The client's own wood count, used to detect the first gathered wood.
        final int wood = wood();
        bagCategory(2);
        pick("\u91c7\u96c6\u5de5\u5177");
        waitState(7);
        pick("\u4f7f\u7528");
        // At least two gathering rounds have gone out and the client's wood has grown.
        waitUntil(new Check() { public boolean ok() throws Exception { return count("r=92") >= 2 && wood() > wood; } });
        assertTrue(lastRequest("r=92").contains("flag=0"));
        // Client and server agree on the wood once rounds have run.
        assertEquals(count(me(), 17600), wood());
        // After one use of the tool, the server holds four of item 3019.
        assertEquals(4, count(me(), 3019));
        left();
        // While gathering, the soft-left key opens menu state 89, whose first row is the continue
        // entry.
        waitState(89);
        assertTrue(rows().startsWith("\u7ee7\u7eed\u91c7\u96c6"));
        pick("\u505c\u6b62\u91c7\u96c6");
        waitUntil(new Check() { public boolean ok() throws Exception { return !(Boolean) get("GameState", "autoMode"); } });
        assertTrue(lastRequest("r=92").contains("flag=11"));
        int sent = count("r=92");
        // Waits longer than one 5 s round to show that no r=92 follows the stop.
        Thread.sleep(6000);
        assertEquals(sent, count("r=92"));
        left();
        waitState(1);

        // stopped a few seconds after a round, just before the next is due: no round follows the stop
        map();
        bagCategory(2);
        pick("\u91c7\u96c6\u5de5\u5177");
        waitState(7);
        final int started = count("r=92");
        pick("\u4f7f\u7528");
        waitUntil(new Check() { public boolean ok() throws Exception { return count("r=92") >= started + 2; } });
        // nextAutoTime is the moment the next round is due, used to time the stop just before it.
        long due = (Long) get("GameState", "nextAutoTime");
        left();
        waitState(89);
        // Five presses of 8 move the highlight down to the stop row without choosing it yet.
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_NUM8);
        }
        // Sleeps until 150 ms before the round is due, so the stop arrives right before it.
        Thread.sleep(due - 150 - System.currentTimeMillis());
        press(Canvas.KEY_NUM5);
        waitUntil(new Check() { public boolean ok() throws Exception { return lastRequest("r=92").contains("flag=11"); } });
        sent = count("r=92");
        Thread.sleep(6000);
        // No further round must go out after the stop, and autoMode stays off.
        assertEquals(sent, count("r=92"));
        assertTrue(!(Boolean) get("GameState", "autoMode"));
    }

    // ---- helpers ----

    static boolean entered;

    /** Into the world once (the welcome menu closed with 虚拟世界), then back to the bare map. */
    static void map() throws Exception {
        // Starts the client if needed; the world is entered only on the first call.
        start();
        if (!entered) {
            entered = true;
            enterWorld();
            // State 93 is the welcome menu after entering; its row 5 closes it, as the doc comment
            // says.
            waitUntil(new Check() { public boolean ok() throws Exception { return state() == 93; } });
            menuRow(5);
        }
        // Waits for the world map screen (15) before backing out of anything.
        waitFor(15);
        // At most six steps. A Displayable other than the canvas is left with backCommand, a menu
        // on the canvas with cancelCommand, so a stuck dialog fails the later wait instead of
        // looping forever.
        for (int i = 0; i < 6 && (state() != 0 || menu() != null || shown() != game()); i++) {
            if (shown() != game()) {
                cmd("backCommand");
            } else {
                cmd("cancelCommand");
            }
        }
        waitState(0);
        // Stats must be loaded before tests read Unit fields or spend points.
        waitUntil(new Check() { public boolean ok() throws Exception { return (Boolean) get("Unit", "statsLoaded"); } });
    }

    /** Key 3 (the bag) → the given category row (2 用品, 4 服装, 5 货物). */
    static void bagCategory(int row) throws Exception {
        press(Canvas.KEY_NUM3);
        waitState(20);
        menuRow(row);
        waitState(6);
    }

    /** Picks the open menu's row whose text holds the given text. */
    static void pick(final String text) throws Exception {
        // Waits until the text appears, then selects the first row that contains it. Rows split on
        // newlines the same way lines() builds them.
        waitUntil(new Check() { public boolean ok() throws Exception { return rows().contains(text); } });
        String[] lines = rows().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(text)) {
                menuRow(i);
                return;
            }
        }
    }

    /** The wood in the client's bag. */
    static int wood() throws Exception {
        // Reads the amount of the first client item with id 17600; the field is a byte.
        return (Byte) get(call("Item2", "findFirstByItemId", 17600), "amount");
    }

    /**
     * The open menu's itemValues as a list, so tests can check membership, for example a stack
     * amount.
     */
    static java.util.List<Integer> amounts() throws Exception {
        java.util.List<Integer> list = new java.util.ArrayList<Integer>();
        for (int v : (int[]) get(menu(), "itemValues")) {
            list.add(v);
        }
        return list;
    }

    static String bag() throws Exception {
        return names("bagItems");
    }

    static String worn() throws Exception {
        return names("wornItems");
    }

    /**
     * Joins the name fields of a client Item2 table with spaces. Hashtable order is not fixed, so
     * callers only test with contains.
     */
    private static String names(String table) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object item : ((java.util.Hashtable<?, ?>) get("Item2", table)).values()) {
            b.append(get(item, "name")).append(' ');
        }
        return b.toString();
    }

    /** 选单 → 社交(9) → the given row (6 查找名片, 7 查找照片), then its form. */
    static void social(int row) throws Exception {
        left();
        waitState(1);
        menuRow(4);
        waitState(63);
        menuRow(row);
        form();
    }

    /** *5 附近玩家 → the named player's action menu. */
    static void nearby(String name) throws Exception {
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM5);
        waitState(3);
        pick(name);
        waitState(4);
    }

    /** 查看商店 of the named player: its list (state 14). */
    static void shop(String name) throws Exception {
        nearby(name);
        pick("\u67e5\u770b\u5546\u5e97");
        waitState(14);
    }

    /** The client's flags of the named unit (-1 when unknown). */
    static int flags(String name) throws Exception {
        // Looks the name up as a key first, then scans all units for a matching name field; the
        // last match wins, and -1 means none was found.
        Object unit = ((java.util.Hashtable<?, ?>) get("Unit", "bySerial")).get(name);
        for (Object u : ((java.util.Hashtable<?, ?>) get("Unit", "bySerial")).values()) {
            unit = name.equals(get(u, "name")) ? u : unit;
        }
        return unit == null ? -1 : (Integer) get(unit, "flags");
    }

    static int count(String request) {
        int n = 0;
        // The server thread appends to requests, so reading it holds the list's lock.
        synchronized (server.requests) {
            for (String r : server.requests) {
                // Matches "r=NN&" with the trailing ampersand, so counting "r=4" cannot also count
                // r=40 or r=41.
                n += r.contains(request + "&") ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * First stack in the role's server bag with the given item id, or null when the bag has none.
     */
    static BagRequests.Stack stack(GameServer.Role role, int itemId) {
        for (BagRequests.Stack s : BagRequests.pack(server, role).bag.values()) {
            if (s.itemId == itemId) {
                return s;
            }
        }
        return null;
    }

    static int count(GameServer.Role role, int itemId) {
        BagRequests.Stack s = stack(role, itemId);
        // An absent stack counts as 0, which is how a fully dropped item is recognised.
        return s == null ? 0 : s.amount;
    }

    /**
     * Lists server stacks as name x amount separated by spaces, for example a wood stack of 2 as
     * its name then x2.
     */
    static String names(java.util.Map<Integer, BagRequests.Stack> table) {
        StringBuilder b = new StringBuilder();
        for (BagRequests.Stack s : table.values()) {
            b.append(s.name).append('x').append(s.amount).append(' ');
        }
        return b.toString();
    }

    static GameServer.Role me() throws Exception {
        // The client's saveKey is the role id under which the server keeps this player.
        return server.roles.get((Integer) get("GameState", "saveKey"));
    }

    /** 选单 → 人物(1) → the given row of the character menu. */
    static void person(int row) throws Exception {
        // Soft-left opens the main menu (state 1); row 1 opens the character menu (state 60).
        left();
        waitState(1);
        menuRow(1);
        waitState(60);
        menuRow(row);
    }

    static Object menu() throws Exception {
        return get("ScrollMenu", "currentInstance");
    }

    /** Waits for the dialog state; for 0 also until no reply is awaited (keys would be dropped). */
    static void waitState(final int s) throws Exception {
        try {
            waitUntil(new Check() { public boolean ok() throws Exception {
                // For state 0 it also requires pendingAction == 0, because a key pressed while a
                // reply is awaited is dropped.
                return state() == s && (s != 0 || (Integer) get(game(), "pendingAction") == 0); } });
        } catch (AssertionError e) {
            // Replaces the bare timeout with the state reached and the menu rows, to show where
            // the dialog stopped.
            throw new AssertionError("state " + s + " not reached; at " + state() + ", rows " + rows());
        }
    }

    static void cmd(String field) throws Exception {
        // Calls the canvas's commandAction directly with the named static Command and the current
        // Displayable, then gives the handler 300 ms.
        call(game(), "commandAction", (Command) get("GameCanvas", field), shown());
        Thread.sleep(300);
    }

    /** The open menu's rows, or its page texts, one line each. */
    static String rows() throws Exception {
        return lines("itemLines");
    }

    static String pages() throws Exception {
        return lines("pageLines");
    }

    private static String lines(String field) throws Exception {
        Object m = menu();
        StringBuilder b = new StringBuilder();
        // With no menu open the result is empty. Otherwise each row's segments are joined and each
        // row ends with a newline.
        String[][] all = m == null ? null : (String[][]) get(m, field);
        for (int i = 0; all != null && i < all.length; i++) {
            for (String s : all[i]) {
                b.append(s);
            }
            b.append('\n');
        }
        return b.toString();
    }

    static void waitChat(final String text) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            // Searches the canvas's chat messageList through its toString.
            return get("GameCanvas", "messageList").toString().contains(text); } });
    }

}
