/*
 * Fights dodgeball battles through the client and compares what it shows with the BattleRequests
 * battle record on the server. encounter() walks through the tall grass until a battle's first
 * turn (screen 21), pk() challenges the neighbour, and inWorld() returns to the world map,
 * forfeiting a running battle and closing the end screen (24) first. Tests choose bottom-bar
 * entries with action() and follow turns with nextTurn(). They then decode what was sent from the
 * hex d payload of the last r=31 request with records. World entry happens only once across tests
 * through the static entered flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Dodgeball battles against the stand-in's plain opponent: start (a random encounter, a script, a PK challenge), a
 * turn (21 plan, 22 wait on r=31, 23 replay), the end (24, back to the world). Random encounters are met in the tall
 * grass of the start map's south-east corner, where a step meets a monster one time in five.
 */
public class BattleTest extends MidletHarness {
    /** The tall grass's north-west cell. */
    static final int GRASS_X = 14;
    static final int GRASS_Y = 10;
    static boolean entered;

    /** The world map (screen 15); a battle still running is forfeited first. */
    static void inWorld() throws Exception {
        start();
        if (!entered) {
            enterWorld();
            // State 93 is the welcome menu after entering the world; its row 5 closes it.
            waitUntil(new Check() { public boolean ok() throws Exception { return (Integer) get(game(), "state") == 93; } });
            menuRow(5);
            entered = true;
        }
        // On a battle screen it waits for the plan turn (21) and forfeits with bar entry 5.
        if (screen() == 20 || screen() == 21) {
            waitFor(21);
            action(5);
        }
        // Presses 5 when the end screen appears within 100 ms, or, when not already on the world
        // map, within 20 s. On the map already, the long wait is skipped.
        if (waitForScreen(24, 100) || screen() != 15 && waitForScreen(24, 20000)) {
            press(Canvas.KEY_NUM5);
        }
        waitFor(15);
        // Waits until no ScrollMenu is open, so keys go to the map.
        waitUntil(new Check() { public boolean ok() throws Exception { return get("ScrollMenu", "currentInstance") == null; } });
    }

    /** Walks into the tall grass and up and down in it until a monster is met: the battle's first turn (21). */
    static BattleRequests.Battle encounter() throws Exception {
        inWorld();
        walkTo(GRASS_X, GRASS_Y);
        for (int i = 0; i < 50 && screen() == 15; i++) {
            // Steps down (8) while on GRASS_Y and up (2) otherwise, so the player moves back and
            // forth between two grass rows. It stops after 50 steps or once the screen leaves the
            // map.
            press((Byte) get(player(), "gridY") == GRASS_Y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            Thread.sleep(300);
        }
        waitFor(21);
        return BattleRequests.running(server, role().id);
    }

    static GameServer.Role role() throws Exception {
        return server.roles.get((Integer) get("GameState", "saveKey"));
    }

    static Object player() throws Exception {
        return get("Unit", "player");
    }

    static Object slot(int i) throws Exception {
        return ((Object[]) get("Unit", "slots"))[i];
    }

    static int hp(Object unit) throws Exception {
        return (Short) get(unit, "hp");
    }

    /** Picks entry n of the bottom bar (投掷 闪避 挡格 道具 聊天 弃权) with 4/6 and 5. */
    static void action(int n) throws Exception {
        // Entries above 2 are reached with 4, the others with 6, pressing until menuIndex equals
        // n, then 5 picks the entry.
        while ((Integer) get(game(), "menuIndex") != n) {
            press(n > 2 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
        }
        press(Canvas.KEY_NUM5);
    }

    /** 投掷: the first enemy is targeted, 5 aims there, 5 stops the power gauge; the turn goes out (22). */
    static void throwBall() throws Exception {
        action(0);
        // State 52 is aiming and 53 the power gauge. The 200 ms pause lets the gauge move before 5
        // stops it.
        assertEquals(52, get(game(), "state"));
        press(Canvas.KEY_NUM5);
        assertEquals(53, get(game(), "state"));
        Thread.sleep(200);
        press(Canvas.KEY_NUM5);
    }

    /** The type 25 records (sub, target slot, arg) of the last r=31 that carried any. */
    static int[][] submitted() {
        synchronized (server.requests) {
            // Searches from the newest request back, so the last r=31 with at least one 12-byte
            // record is returned.
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                String r = server.requests.get(i);
                Map<String, String> q = StandInHttp.parseQuery(r.substring(r.indexOf('?') + 1));
                byte[] d = StandInHttp.hex(q.get("d"));
                if ("31".equals(q.get("r")) && d != null && d.length >= 12) {
                    int[][] records = new int[d.length / 12][];
                    for (int k = 0; k < records.length; k++) {
                        // In each 12-byte record, byte 1 is the sub type, byte 2 the target slot
                        // and bytes 3-4 a big-endian signed short. For example 0x4A 0x39 gives
                        // 19001.
                        records[k] = new int[] {d[12 * k + 1], d[12 * k + 2], (short) ((d[12 * k + 3] & 0xFF) << 8 | d[12 * k + 4] & 0xFF)};
                    }
                    return records;
                }
            }
        }
        return null;
    }

    /** The next turn (21) after the replay, or the end screen (24). */
    static void nextTurn(final int round) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            // && binds tighter than ||: the end screen, or the plan screen once roundNumber has
            // reached the given round.
            return screen() == 24 || screen() == 21 && (Byte) get("GameCanvas", "roundNumber") == round;
        } });
    }

    @Test
    public void aStepOntoAnEncounterCellMeetsAMonster() throws Exception {
        BattleRequests.Battle battle = encounter();
        // A random encounter is announced with battleID=-1; a script or challenge sends the real
        // id instead.
        assertTrue(lastRequest("r=37").contains("&battleID=-1"));
        assertNotNull(battle);
        assertEquals(battle.id, get("GameState", "battleId"));
        assertEquals((byte) BattleRequests.PLAYER_SLOT, get(player(), "slotIndex"));
        Object monster = slot(BattleRequests.FOE_SLOT);
        // The monster stands in FOE_SLOT, its name suffixed "(1)", with the hp the server gave it.
        assertEquals(BattleRequests.MONSTERS[2] + "(1)", get(monster, "name"));
        assertEquals(battle.fighters.get(1).hp, hp(monster));
    }

    @Test
    public void aThrowIsSentWithItsPowerAndTheReplayShowsTheRound() throws Exception {
        BattleRequests.Battle battle = encounter();
        BattleRequests.Fighter monster = battle.fighters.get(1);
        throwBall();
        waitFor(22);
        nextTurn(1);
        int[][] sent = submitted();
        // First record: sub 1, a throw at FOE_SLOT with power 0-8. The second record is sub 3.
        assertEquals(1, sent[0][0]);
        assertEquals(BattleRequests.FOE_SLOT, sent[0][1]);
        int power = sent[0][2];
        assertTrue(power >= 0 && power <= 8);
        assertEquals(3, sent[1][0]);
        assertEquals(21, screen());
        // After the replay, both sides are hurt and the client's hp equals the server's.
        assertTrue(hp(slot(BattleRequests.FOE_SLOT)) < monster.maxHp);
        assertEquals(monster.hp, hp(slot(BattleRequests.FOE_SLOT)));
        assertTrue(hp(player()) < battle.player().maxHp);
        assertEquals(battle.player().hp, hp(player()));
        assertTrue(((String) get(get(game(), "board"), "topBarText")).startsWith("\u56de\u54082 \u8ba1\u5212"));
        assertNoPaintError();
    }

    @Test
    public void aDodgeballChallengeToANearbyPlayerStartsAPkBattle() throws Exception {
        inWorld();
        pk();
        waitFor(21);
        BattleRequests.Battle battle = BattleRequests.running(server, role().id);
        assertEquals(server.neighbor.id, battle.fighters.get(1).serial);
        assertTrue(lastRequest("r=37").contains("&battleID=" + battle.id));
        assertEquals(server.neighbor.name, get(slot(BattleRequests.FOE_SLOT), "name"));
        assertEquals(battle.fighters.get(1).hp, hp(slot(BattleRequests.FOE_SLOT)));
    }

    @Test
    public void knockingTheMonsterOutWinsAndTheEndScreenLeadsBackToTheWorld() throws Exception {
        BattleRequests.Battle battle = encounter();
        int money = role().money;
        // Throws every turn until the screen leaves 21, with the round number rising by one each
        // turn.
        for (int round = 1; screen() == 21; round++) {
            throwBall();
            nextTurn(round);
        }
        assertEquals(24, screen());
        assertEquals(BattleRequests.WIN, battle.result);
        assertEquals((byte) BattleRequests.WIN, get("GameState", "outcome"));
        assertEquals(0, hp(slot(BattleRequests.FOE_SLOT)));
        assertTrue(menuText().startsWith("\u7ecf\u9a8c|\u661f\u5e01|"));
        // The end screen lists the experience and gold as itemValues 0 and 1, and the gold is
        // added to the server's money.
        int[] values = (int[]) get(get("ScrollMenu", "currentInstance"), "itemValues");
        assertEquals(battle.exp, values[0]);
        assertEquals(battle.gold, values[1]);
        assertEquals(money + battle.gold, role().money);
        assertNoPaintError();
        int requests = server.requests.size();
        press(Canvas.KEY_NUM5);
        waitFor(15);
        // The r=13 map reload must be at or after the last request sent before the key press.
        assertTrue(lastRequest("r=13").contains("&mapID=") && server.requests.lastIndexOf(lastRequest("r=13")) >= requests - 1);
    }

    @Test
    public void forfeitingLeavesTheCourtAndEndsTheBattle() throws Exception {
        BattleRequests.Battle battle = encounter();
        action(5);
        waitFor(24);
        // Forfeiting sends sub 6 and ends the battle with FORFEIT on both sides.
        assertEquals(6, submitted()[0][0]);
        assertEquals(BattleRequests.FORFEIT, battle.result);
        assertEquals((byte) BattleRequests.FORFEIT, get("GameState", "outcome"));
        press(Canvas.KEY_NUM5);
        waitFor(15);
    }

    @Test
    public void aDodgeToTheRowsOtherCellMakesTheMonstersThrowMiss() throws Exception {
        BattleRequests.Battle battle = encounter();
        action(1);
        nextTurn(1);
        assertEquals(5, submitted()[0][0]);
        // XOR 1 flips the lowest bit of PLAYER_SLOT, giving the other cell of the pair. The player
        // moves there and the old slot is left empty.
        assertEquals(BattleRequests.PLAYER_SLOT ^ 1, battle.player().slot);
        assertEquals((byte) (BattleRequests.PLAYER_SLOT ^ 1), get(player(), "slotIndex"));
        assertEquals(player(), slot(BattleRequests.PLAYER_SLOT ^ 1));
        assertEquals(null, slot(BattleRequests.PLAYER_SLOT));
        assertEquals(battle.player().maxHp, hp(player()));
    }

    @Test
    public void whenThePlanTimeRunsOutTheTurnGoesOutAsABlock() throws Exception {
        // The short countdown only applies to the battle that encounter() creates; finally
        // restores 30000, so later battles keep the longer time even when this one fails.
        BattleRequests.countdown = 6000;
        BattleRequests.Battle battle;
        try {
            battle = encounter();
        } finally {
            BattleRequests.countdown = 30000;
        }
        waitFor(22);
        // This battle's own countdown is set back after its turn has timed out, so later turns do
        // not time out too.
        battle.countdown = 30000;
        nextTurn(1);
        int[][] sent = submitted();
        // With no plan made, the turn goes out as two sub 3 records.
        assertEquals(2, sent.length);
        assertEquals(3, sent[0][0]);
        assertEquals(3, sent[1][0]);
        assertEquals(battle.player().hp, hp(player()));
    }

    @Test
    public void aTurnForABattleTheServerNoLongerHasEndsItBackInTheWorld() throws Exception {
        BattleRequests.Battle battle = encounter();
        // The server forgets the battle before the turn is sent, so the reply ends the fight and
        // the client returns to the map.
        server.battles.remove(battle.id);
        action(2);
        waitFor(15);
        assertTrue(((java.util.Vector<?>) get("GameCanvas", "messageList")).contains("\u6218\u6597\u7ed3\u675f\n"));
    }

    @Test
    public void aScriptOnAMapEntryStartsABattleThroughTheServer() throws Exception {
        inWorld();
        walkTo(WorldRequests.FIGHT[0], WorldRequests.FIGHT[1]);
        waitFor(21);
        assertTrue(lastRequest("r=16").contains("&e=" + BattleRequests.SCENE));
        BattleRequests.Battle battle = BattleRequests.running(server, role().id);
        assertTrue(lastRequest("r=37").contains("&battleID=" + battle.id));
        assertEquals(BattleRequests.MONSTERS[1] + "(1)", get(slot(BattleRequests.FOE_SLOT), "name"));
    }

    @Test
    public void aChatLineTypedDuringTheTurnGoesOutWithItAndComesBack() throws Exception {
        encounter();
        action(4);
        assertEquals("\u804a\u5929\u5ba4", form().getTitle());
        type(0, "\u52a0\u6cb9");
        formCommand(OK);
        // backCommand closes the chat form after the line is entered; the turn then goes out with
        // bar entry 2.
        call(game(), "commandAction", get("GameCanvas", "backCommand"), shown());
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() == game(); } });
        action(2);
        nextTurn(1);
        // The newest request carrying &msg= must be the r=31 turn itself.
        assertTrue(lastRequest("&msg=").contains("r=31&"));
        assertTrue(((java.util.Vector<?>) get("GameCanvas", "messageList")).contains(role().name + ": \u52a0\u6cb9\n"));
    }

    @Test
    public void theBattleItemInTheBagIsUsedUpOnTheFighterChosen() throws Exception {
        encounter();
        action(3);
        waitUntil(new Check() { public boolean ok() throws Exception { return menuText().contains("\u836f\u4e38"); } });
        menuRow(1);
        assertEquals(54, get(game(), "state"));
        // Key 1 then 5 pick the target. The record shows sub 7 at PLAYER_SLOT with item 19001 as
        // its argument.
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM5);
        nextTurn(1);
        int[] sent = submitted()[0];
        assertEquals(7, sent[0]);
        assertEquals(BattleRequests.PLAYER_SLOT, sent[1]);
        assertEquals(19001, sent[2]);
        // The item leaves both the server bag and the client's Item2 table.
        assertTrue(BagRequests.pack(server, role()).bag.values().stream().noneMatch(s -> s.itemId == 19001));
        assertEquals(null, call("Item2", "findFirstByItemId", 19001));
    }

    @Test
    public void aChallengeToOnesOwnTeammateIsRefused() throws Exception {
        inWorld();
        // The chained assignment gives both roles the player's id as leader; finally resets both
        // to -1 and refreshes.
        role().leader = server.neighbor.leader = role().id;
        try {
            refresh();
            pk();
            assertTrue(((java.util.Vector<?>) get("GameCanvas", "messageList"))
                .contains("[\u7cfb\u7edf] \u4e0d\u80fd\u8ddf\u961f\u53cb\u7ade\u6280\n"));
            // Waits 1.5 s to confirm that the refused challenge starts no battle and the map stays
            // shown.
            Thread.sleep(1500);
            assertEquals(15, screen());
            assertEquals(null, BattleRequests.running(server, role().id));
        } finally {
            role().leader = server.neighbor.leader = -1;
            refresh();
        }
    }

    /** The canvas reports a failed frame as a system line "screen画图错误:exception". */
    static void assertNoPaintError() throws Exception {
        // Fails when any chat line contains the paint-error text.
        assertTrue(!get("GameCanvas", "messageList").toString().contains("\u753b\u56fe\u9519\u8bef"));
    }

    /** *8 (更新): the client reloads the world (r=13) and the player's stats and bag (r=27). */
    static void refresh() throws Exception {
        // Only requests newer than this size are searched for r=27&.
        int requests = server.requests.size();
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM8);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return server.requests.subList(requests, server.requests.size()).toString().contains("r=27&");
        } });
        inWorld();
    }

    /** Back to the start, by the neighbor: *5 nearby players, the neighbor, 闪避球PK. */
    static void pk() throws Exception {
        // The neighbour stands by the start cell, so the nearby list includes them. Row 1 picks
        // them and row 4 is the PK entry.
        walkTo(GameServer.START_X, GameServer.START_Y);
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM5);
        waitUntil(new Check() { public boolean ok() throws Exception { return menuText().contains(server.neighbor.name); } });
        menuRow(1);
        waitUntil(new Check() { public boolean ok() throws Exception { return menuText().contains("\u95ea\u907f\u7403PK"); } });
        menuRow(4);
    }

}
